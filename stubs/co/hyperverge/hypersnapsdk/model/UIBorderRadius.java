// Stand-in: the capture SDK's button corner radii (px) (another vendor's SDK, not served), with the members the project calls.
package co.hyperverge.hypersnapsdk.model;

import lombok.Getter;

@Getter
public class UIBorderRadius {
    private float primaryButtonRadius;
    private float secondaryButtonRadius;
}
