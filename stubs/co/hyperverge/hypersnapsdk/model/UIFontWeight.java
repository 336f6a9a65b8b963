// Stand-in: the capture SDK's font weights (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIFontWeight {
    private String titleTextWeight;
    private String descriptionTextWeight;
    private String statusTextWeight;
    private String documentSideHintTextWeight;
    private String retakeMessageWeight;
    private String primaryButtonTextWeight;
    private String secondaryButtonTextWeight;
    private String alertTextBoxTextWeight;
}
