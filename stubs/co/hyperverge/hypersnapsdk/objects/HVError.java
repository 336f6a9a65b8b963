// Stand-in: the capture SDK's error object (another vendor's SDK, not served).
package co.hyperverge.hypersnapsdk.objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class HVError {
    private final int errorCode;
    private final String errorMessage;
}
