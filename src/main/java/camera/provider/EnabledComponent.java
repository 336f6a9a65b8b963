/*
 * Component whose availability check always returns true, so the default list always includes it.
 */
package camera.provider;

import androidx.camera.core.impl.Quirk;

public class EnabledComponent implements Quirk {
    static boolean isAvailable() {
        return true;
    }

}
