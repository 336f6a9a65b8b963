// Stand-in: the capture SDK's font families (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIFont {
    private String titleTextFont;
    private String descriptionTextFont;
    private String statusTextFont;
    private String documentSideHintTextFont;
    private String retakeMessageFont;
    private String primaryButtonTextFont;
    private String secondaryButtonTextFont;
    private String alertTextBoxTextFont;
}
