// Stand-in for ML Kit's FaceDetection, under the short names the code calls: makes a detector.
package zg

object c_2 {
    /** getClient */
    @JvmStatic
    fun a(options: e_2): d_2 = d_2(options)
}
