// Stand-in: the capture SDK's QR scan result (another vendor's SDK, not served): the code's text.
package qr;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class QrScanResult {
    private final String data;
}
