// Stand-in: the capture SDK's text alignments (left, center, right) (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIAlignment {
    private String titleTextAlignment;
    private String descriptionTextAlignment;
    private String statusTextAlignment;
}
