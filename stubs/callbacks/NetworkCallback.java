// Stand-in: the capture SDK's NetworkCallback (another vendor's SDK, not served).
package callbacks;

import co.hyperverge.hypersnapsdk.objects.HVError;
import co.hyperverge.hypersnapsdk.objects.HVResponse;

public interface NetworkCallback {
    void onResult(HVError errorObj, HVResponse resultObj);
}
