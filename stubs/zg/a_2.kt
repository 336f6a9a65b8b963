// Stand-in: ML Kit's Face under the short name the code imports.
package zg

typealias a_2 = com.google.mlkit.vision.face.Face
