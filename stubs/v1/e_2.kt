// Stand-in: navigation's NavArgs under the short name the code imports.
package v1

typealias e_2 = androidx.navigation.NavArgs
