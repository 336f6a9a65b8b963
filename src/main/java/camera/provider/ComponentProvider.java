/*
 * Holds one Quirks registry, built once when the class loads from the default component list, and
 * answers lookups by component class.
 */
package camera.provider;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

public class ComponentProvider {

    private static final Quirks registry = new Quirks(DefaultComponents.createDefaults());

    public static <T extends Quirk> T get(Class<T> clazz) {
        return registry.get(clazz);
    }

}
