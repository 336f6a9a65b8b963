// Stand-in: the capture SDK's result object (another vendor's SDK, not served): the captured
// image's URI, or the API's answer.
package co.hyperverge.hypersnapsdk.objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class HVResponse {
    private final String imageUri;
    private final String apiResult;
}
