// Stand-in: Google Play services' security provider installer under the name the code imports,
// handing on to the served ProviderInstaller.
package rg

typealias SecurityProviderInstaller = com.google.android.gms.security.ProviderInstaller
