// Stand-in: the served play-services Task under the short name the code imports.
package cd

typealias l_2<T> = com.google.android.gms.tasks.Task<T>
