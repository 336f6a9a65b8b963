// Stand-in: the capture SDK's result object under the short name the plug-in imports (another
// vendor's SDK, not served): the captured image's URI, or the API's answer.
package co.hyperverge.hypersnapsdk.objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class i_2 {
    private final String imageUri;
    private final String apiResult;
}
