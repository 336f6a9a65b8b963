/*
 * Builds what the examples need to open the workflow: the launch intent for TorvenorActivity, and
 * chooser parameters to pass into the workflow fragment's file chooser hook. workflowIntent sets
 * the gateway property before it builds the intent, so later reads of GatewayUrls.primaryUrl
 * return the local address.
 */
package examples

import android.content.Intent
import android.webkit.WebChromeClient
import config.GatewayUrls
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import org.robolectric.RuntimeEnvironment

/**
 * How the examples' host starts the KYC workflow: TorvenorActivity with the workflow graph. The
 * gateway's address points at this machine; nothing is fetched, the examples play the page.
 */
internal fun workflowIntent(): Intent {
    // Set on every call and never cleared, so the value stays for the rest of the process.
    System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
    return Intent(RuntimeEnvironment.getApplication(), TorvenorActivity::class.java)
        .putExtra("config", TorvenorConfig())
        .putExtra("document_id", "DID-1001")
        .putExtra("customer_identifier", "customer@example.com")
        .putExtra("navigation_graph", zi.R.xml.workflow_graph)
}

/** What the web view hands on when the page's file input asks for a file of a type, or a capture. */
internal class FileRequest(private val type: String, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
    /**
     * Always a single-file open with one accepted type, and createIntent builds a content picker
     * for that same type.
     */
    override fun getMode() = MODE_OPEN
    override fun getAcceptTypes() = arrayOf(type)
    override fun isCaptureEnabled() = capture
    override fun getTitle(): CharSequence? = null
    override fun getFilenameHint(): String? = null
    override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
}
