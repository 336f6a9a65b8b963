// Stand-in: the capture SDK's colours (#RRGGBB or #AARRGGBB) (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIColors {
    private String titleTextColor;
    private String descriptionTextColor;
    private String statusTextColor;
    private String documentSideHintTextColor;
    private String retakeMessageColor;
    private String primaryButtonBackgroundColor;
    private String primaryButtonDisabledBackgroundColor;
    private String primaryButtonBorderColor;
    private String primaryButtonDisabledBorderColor;
    private String primaryButtonTextColor;
    private String secondaryButtonBackgroundColor;
    private String secondaryButtonBorderColor;
    private String secondaryButtonTextColor;
    private String alertTextBoxBackgroundColor;
    private String alertTextBoxBorderColor;
    private String alertTextBoxTextColor;
    private String captureButtonColor;
}
