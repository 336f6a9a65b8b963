/*
 * One installed app's package, label and version, all optional. Equality covers all four mutable
 * fields, so changing one after an entry is in a set leaves that entry unfindable there.
 */
package kj

/**
 * An installed app that can handle a UPI link. Equal entries are one app, so a set lists each once.
 */
data class UpiAppInfo(
    var packageName: String? = null,
    var appName: String? = null,
    var versionName: String? = null,
    var versionCode: Long? = null
) {
    companion object {
        /** The UPI apps looked up by package for pay and mandate links, comma separated. */
        const val UPI_PACKAGES =
            "com.google.android.apps.nbu.paisa.user,com.phonepe.app,net.one97.paytm,in.org.npci.upiapp," +
                "in.amazon.mShop.android.shopping,com.dreamplug.androidapp,com.mobikwik_new,com.freecharge.android"
    }
}
