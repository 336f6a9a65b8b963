/*
 * Marks capture as present: isAvailable always answers true.
 */
package camera.provider;

/**
 * The capture component, found by class through the registry as a ComponentMarker.
 */
public class CaptureComponent implements ComponentMarker {

    static boolean isAvailable() {
        return true;
    }

}
