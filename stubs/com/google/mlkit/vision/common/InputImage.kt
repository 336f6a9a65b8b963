// Stand-in for ML Kit's InputImage (ML Kit is not served): the frame a detector reads, by its size
// and rotation.
package com.google.mlkit.vision.common

/**
 * Holds no pixels.
 */
class InputImage(val width: Int, val height: Int, val rotationDegrees: Int)
