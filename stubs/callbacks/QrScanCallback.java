// Stand-in: the capture SDK's QrScanCallback (another vendor's SDK, not served).
package callbacks;

import co.hyperverge.hypersnapsdk.objects.HVError;
import qr.QrScanResult;

public interface QrScanCallback {
    void onResult(HVError errorObj, QrScanResult resultObj);
}
