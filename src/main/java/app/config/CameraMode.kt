/*
 * Selects how the camera is configured; DEFAULT is the only choice.
 */
package app.config

/** How CameraPrefs.configure sets up the camera; DEFAULT keeps the stored detection settings. */
enum class CameraMode {
    DEFAULT
}
