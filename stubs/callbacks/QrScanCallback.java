// Stand-in: the capture SDK's QrScanCallback (another vendor's SDK, not served).
package callbacks;

import co.hyperverge.hypersnapsdk.objects.g_2;
import qr.QrScanResult;

public interface QrScanCallback {
    void onResult(g_2 errorObj, QrScanResult resultObj);
}
