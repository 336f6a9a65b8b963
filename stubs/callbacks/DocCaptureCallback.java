// Stand-in: the capture SDK's DocCaptureCallback (another vendor's SDK, not served).
package callbacks;

import co.hyperverge.hypersnapsdk.objects.g_2;
import co.hyperverge.hypersnapsdk.objects.i_2;

public interface DocCaptureCallback {
    void onResult(g_2 errorObj, i_2 resultObj);
}
