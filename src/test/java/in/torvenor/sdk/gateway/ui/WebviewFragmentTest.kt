/*
 * Drives WebviewFragment under Robolectric and checks several behaviours: the gateway URL it
 * loads, the events its JavaScript bridge broadcasts, how load errors either retry or show the
 * error view, back handling with popups, downloads, file choosing and the offline banner. Every
 * test starts from the same setup. A system property sets the gateway base, and the
 * activity-scoped TorvenorViewModel gets a config, document id and identifier. The fragment is
 * then committed as a child of Parent. The main looper is paused, so a step that posts work is
 * followed by idle before its effects are asserted.
 */
package `in`.torvenor.sdk.gateway.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import config.GatewayUrls
import `in`.torvenor.sdk.gateway.interfaces.GatewayEventListener
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebviewFragmentTest {
    /** WebviewFragment takes its WebViewModel from its parent fragment, as under a NavHostFragment. */
    class Parent : Fragment() {
        /**
         * Returns a bare FrameLayout whose id is CONTAINER, so the child transaction in start has
         * a view to add WebviewFragment into; without a view of that id the child commit cannot
         * find its container.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = CONTAINER }
    }

    /**
     * Built through setup(), so the activity is already resumed and commitNow brings fragments
     * straight to their views.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private lateinit var fragment: WebviewFragment
    /**
     * Asserted non-null on every read, so it is only usable after start has run and while the
     * fragment's view exists.
     */
    private val binding get() = fragment.binding!!
    /**
     * Login URL expected from the property's base followed by the document id and identifier set
     * in start; tests append query parameters to it or pass it as the failing URL.
     */
    private val login = "http://127.0.0.1:8080/gateway/login/DOC1/user"

    /**
     * Moves the paused main looper forward by the given seconds, running every task due by then;
     * with zero it runs only the tasks already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Before
    fun start() {
        // Must be set before the fragment is created, because the login URL the tests expect is
        // rooted at this base.
        System.setProperty(GatewayUrls.PRIMARY_URL_PROPERTY, "http://127.0.0.1:8080/")
        // The login URL the tests expect carries these values, so the fragment reads this
        // activity-scoped instance; it must be filled before the fragment starts.
        ViewModelProvider(activity)[TorvenorViewModel::class.java].apply {
            config = TorvenorConfig()
            documentId = "DOC1"
            identifier = "user"
        }
        val parent = Parent()
        // commitNow creates Parent's view, and with it the CONTAINER layout, before the child
        // transaction below needs it.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, parent).commitNow()
        fragment = WebviewFragment()
        // Adding through Parent's childFragmentManager makes Parent the fragment's parent
        // fragment.
        parent.childFragmentManager.beginTransaction().add(CONTAINER, fragment).commitNow()
        // Runs the work posted while the fragment started, such as the first page load, so each
        // test begins from a settled state.
        idle()
    }

    @Test
    fun loadsTheGatewayPageAndBroadcastsItsEvents() {
        // The first load is the login URL with the service mode and SDK version appended as query
        // parameters.
        assertEquals("$login?service_mode=OTP&sdk_version=4.0.8", shadowOf(binding.webView).lastLoadedUrl)
        (shadowOf(binding.webView).getJavascriptInterface("androidGatewayEventListener") as GatewayEventListener)
            .sendEvent("""{"event":"OPENED"}""")
        // sendEvent is expected to send one broadcast restricted to the app's own package,
        // carrying the raw JSON in its data extra; last() takes the newest.
        val sent = shadowOf(activity.application).broadcastIntents.last()
        assertEquals("in.torvenor.sdk.gateway.event", sent.action)
        assertEquals(activity.packageName, sent.`package`)
        assertEquals("""{"event":"OPENED"}""", sent.getStringExtra("data"))
    }

    @Test
    fun loadErrorsRetryTheLoginOrShowTheErrorView() {
        // An error on a resource from another host leaves the error view hidden, even after three
        // seconds of looper time.
        fragment.onReceivedError(WebViewClient.ERROR_CONNECT, "net::ERR_FAILED", "https://elsewhere.example/app.js")
        idle(3)
        assertEquals(View.GONE, binding.errorInclude.errorView.visibility)

        // A failed login page is retried instead. The retry count becomes 1 and the view model's
        // url is set to about:blank.
        fragment.onReceivedError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", login)
        idle(3)
        assertEquals(1, fragment.viewModel.retry)
        assertEquals("about:blank", fragment.viewModel.url.get())
        // Reports the blank retry page starting, as the WebView would, before the next error
        // arrives.
        fragment.onPageStarted(binding.webView, "about:blank", null)

        // After the retry, an error on a gateway-host script shows the error view in place of the
        // WebView. The message is the description with its prefix cut: net::ERR_CONNECTION_REFUSED
        // gives ERR_CONNECTION_REFUSED.
        fragment.onReceivedError(WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", "http://127.0.0.1:8080/app.js")
        idle(3)
        assertEquals(View.VISIBLE, binding.errorInclude.errorView.visibility)
        assertEquals(View.GONE, binding.webView.visibility)
        assertEquals("ERR_CONNECTION_REFUSED", binding.errorInclude.errorMessage.text.toString())
        assertEquals("Connection problem", binding.errorInclude.errorHeading.text.toString())

        // Retry hides the error view again and reloads the view model's current url, here
        // about:blank.
        binding.errorInclude.retryButton.performClick()
        idle()
        assertEquals(View.GONE, binding.errorInclude.errorView.visibility)
        assertEquals("about:blank", shadowOf(binding.webView).lastLoadedUrl)
    }

    @Test
    fun backClosesAPopupThenAsksBeforeCancelling() {
        // A main-looper message carrying a WebViewTransport is what onCreateWindow gets when a
        // page opens a window; the fragment places a popup WebView in popupContainer.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = binding.webView.WebViewTransport()
        fragment.onCreateWindow(null, message)
        assertEquals(1, binding.popupContainer.childCount)
        // The first back press only closes the popup.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, binding.popupContainer.childCount)

        // With no popup left, back opens a confirmation AlertDialog. Pressing its negative button
        // leaves the fragment's back callback disabled.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(fragment.onBackPressedCallback!!.isEnabled)
    }

    @Test
    fun downloadsAreSavedWhereTheUserPicks() {
        // The data URL's payload is decoded into the view model's downloadedFile, then a
        // create-document picker is started so the user can choose where to save it.
        fragment.onDownloadStart("data:application/pdf;base64,SGVsbG8=", "", "", "application/pdf", 5)
        assertEquals("Hello", fragment.viewModel.downloadedFile!!.readText())
        val picker = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)

        val target = File(activity.filesDir, "saved.pdf")
        // Answering the picker with a file URI copies the downloaded content to that file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertEquals("Hello", target.readText())
    }

    @Test
    fun aCancelledFileChooserAnswersWithNoFiles() {
        var chosen: Array<Uri>? = null
        // The stub params' createIntent gives an image GET_CONTENT intent, which the fragment
        // starts for a result.
        fragment.onShowFileChooser(ValueCallback { chosen = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        })
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        // A cancelled result with no data must still reach the callback, as an empty array rather
        // than null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(0, chosen!!.size)
    }

    @Test
    fun theBannerShowsWhenOffline() {
        // internet is an observable field; the banner follows it once the looper runs the posted
        // update.
        fragment.viewModel.internet.set(false)
        idle()
        assertEquals(View.VISIBLE, binding.internetStatusBanner.visibility)
        assertEquals("No internet connection", binding.internetStatusText.text.toString())
        fragment.viewModel.internet.set(true)
        idle()
        assertEquals(View.GONE, binding.internetStatusBanner.visibility)
    }

    companion object {
        /**
         * View id given to Parent's FrameLayout and used as the container for WebviewFragment.
         */
        const val CONTAINER = 0x7e000001
    }
}
