// Stand-in for ML Kit's Face (ML Kit face detection is not served): a face the detector found,
// with its box in the image, head angles in degrees, and probabilities that are null unless
// classification was asked for.
package com.google.mlkit.vision.face

import android.graphics.Rect

/**
 * No landmarks, contours or tracking id here.
 */
class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val smilingProbability: Float?,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?
)
