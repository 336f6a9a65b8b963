// Stand-in for ML Kit's InputImage, under the short name the code imports: the frame a detector
// reads, by its size and rotation.
package xg

class a_2(val width: Int, val height: Int, val rotationDegrees: Int)
