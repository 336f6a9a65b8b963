// Stand-in: the capture SDK's text sizes (sp) (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIFontSize {
    private float titleTextSize;
    private float descriptionTextSize;
    private float statusTextSize;
    private float documentSideHintTextSize;
    private float retakeMessageTextSize;
    private float primaryButtonTextSize;
    private float secondaryButtonTextSize;
    private float alertTextBoxTextSize;
}
