/*
 * Builds the component list that seeds the shared registry, adding each of the two components only
 * when its own static availability check returns true.
 */
package camera.provider;

import androidx.camera.core.impl.Quirk;

import java.util.ArrayList;
import java.util.List;

public class DefaultComponents {

    static List<Quirk> createDefaults() {
        List<Quirk> list = new ArrayList<>();
        if (CaptureComponent.isAvailable()) {
            list.add(new CaptureComponent());
        }
        if (EnabledComponent.isAvailable()) {
            list.add(new EnabledComponent());
        }

        return list;
    }

}
