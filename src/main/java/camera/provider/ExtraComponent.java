/*
 * Marker interface extending the camera Quirk type, declaring no members of its own.
 */
package camera.provider;

import androidx.camera.core.impl.Quirk;

public interface ExtraComponent extends Quirk {
}
