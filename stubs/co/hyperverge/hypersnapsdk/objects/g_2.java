// Stand-in: the capture SDK's error object under the short name the plug-in imports (another
// vendor's SDK, not served).
package co.hyperverge.hypersnapsdk.objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class g_2 {
    private final int errorCode;
    private final String errorMessage;
}
