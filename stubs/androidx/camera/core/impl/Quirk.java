// Stand-in for CameraX's Quirk (CameraX is not served): a marker for one device-specific behaviour.
package androidx.camera.core.impl;

public interface Quirk {
}
