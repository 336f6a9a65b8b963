// Stand-in: the capture SDK's UI config (another vendor's SDK, not served), with the members the
// project calls: garteDorSDKConfig's JSON is parsed into it and ViewStyler reads it back. Blocks
// that the JSON leaves out stay empty, except the optional sizes, radii and animations.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIConfig {
    private UIAlignment alignment = new UIAlignment();
    private UIColors colors = new UIColors();
    private UIFont font = new UIFont();
    private UIFontWeight fontWeight = new UIFontWeight();
    private UIFontSize fontSize;
    private UIBorderRadius borderRadius;
    private UIAnimation animation;
}
