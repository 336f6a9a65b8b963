/*
 * Launches an e-sign flow in TorvenorActivity through the Activity Result API and relays its
 * result and broadcast events to a response listener. An init overload must run first: it builds
 * the launch Intent, registers the broadcast receiver on the host's context, and registers this
 * object as the result callback. start then fills in the per-document extras and launches the
 * Intent. A listener implemented by the host activity or fragment is held weakly and wins over
 * responseListener. onActivityResult turns the returned Intent into a TorvenorResponse and picks
 * success or failure by result code, while EventReceiver forwards gateway events and toolbar
 * clicks.
 */
package `in`.torvenor.sdk.esign

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import `in`.torvenor.sdk.esign.model.TorvenorEsignStateObject
import `in`.torvenor.sdk.esign.model.EsignState
import `in`.torvenor.sdk.gateway.TorvenorActivity
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.event.model.GatewayEvent
import `in`.torvenor.sdk.gateway.model.AdditionalFunctionalInterfaces
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.model.TorvenorException
import java.lang.ref.WeakReference
import java.util.HashMap
import navigation.NavigationGraph
import org.json.JSONObject

@Keep
class Torvenor(
) : ActivityResultCallback<ActivityResult> {
    /**
     * Held weakly so the host activity or fragment is not kept alive; once it has been collected,
     * callbacks fall back to responseListener.
     */
    internal var activityResponseListener: WeakReference<TorvenorResponseListener>? = null
    var responseListener: TorvenorResponseListener? = null
    /**
     * Set by start and read by onActivityResult as the reported id when the result carries no
     * data.
     */
    internal lateinit var documentId: String
    internal var activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * One Intent shared by setConfig and start, so config and launch extras collect on it across
     * calls.
     */
    internal var intent: Intent? = null
    private val eventBroadcastReceiver = EventReceiver()
    private var additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null

    /**
     * The toolbar-click filter is registered only if additionalFunctionalInterfaces is already
     * set, so callers must assign it before calling this. RECEIVER_NOT_EXPORTED means other apps
     * cannot deliver broadcasts to the receiver.
     */
    private fun createIntent(context: Context, config: TorvenorConfig) {
        intent = Intent(context, TorvenorActivity::class.java)
        intent?.putExtra("config", config)
        intent?.putExtra("aar_version", "4.0.9")
        intent?.putExtra("navigation_graph", NavigationGraph.esign)
        ContextCompat.registerReceiver(
            context,
            eventBroadcastReceiver,
            IntentFilter("in.torvenor.sdk.gateway.event"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        if (additionalFunctionalInterfaces != null) {
            ContextCompat.registerReceiver(
                context,
                eventBroadcastReceiver,
                IntentFilter("toolbar_item_click"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * registerForActivityResult throws if the activity is already STARTED, so this must run early
     * in its lifecycle, for example in onCreate.
     */
    fun init(
        activity: ComponentActivity, config: TorvenorConfig, additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>? = null
    ) {
        // Assigned before createIntent so that the toolbar-click receiver gets registered.
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (activity is TorvenorResponseListener) {
            activityResponseListener = WeakReference(activity)
        }
        createIntent(activity, config)
        activityLauncher = activity.registerForActivityResult(StartActivityForResult(), this)
    }

    fun init(fragment: Fragment, config: TorvenorConfig, additionalFunctionalInterfaces: AdditionalFunctionalInterfaces<TorvenorEsignStateObject>?
    ) {
        this.additionalFunctionalInterfaces = additionalFunctionalInterfaces
        if (fragment is TorvenorResponseListener) {
            activityResponseListener = WeakReference(fragment)
        }
        // requireActivity throws if the fragment is not attached; the receiver is registered on
        // that activity, which is the context unRegisterEvent should receive.
        createIntent(fragment.requireActivity(), config)
        activityLauncher = fragment.registerForActivityResult(StartActivityForResult(), this)
    }

    /**
     * Does not touch additionalFunctionalInterfaces, so a value left by an earlier init still
     * enables toolbar-click registration.
     */
    fun init(activity: ComponentActivity, config: TorvenorConfig) {
        if (activity is TorvenorResponseListener) {
            activityResponseListener = WeakReference(activity)
        }
        createIntent(activity, config)
        activityLauncher = activity.registerForActivityResult(StartActivityForResult(), this)
    }

    fun init(fragment: Fragment,config: TorvenorConfig) {
        if (fragment is TorvenorResponseListener) {
            activityResponseListener = WeakReference(fragment)
        }
        createIntent(fragment.requireActivity(), config)
        activityLauncher = fragment.registerForActivityResult(StartActivityForResult(), this)
    }

    /**
     * Only replaces the config extra on the existing Intent; before any init it throws
     * INIT_NOT_CALLED.
     */
    @Throws(TorvenorException::class)
    fun setConfig(config: TorvenorConfig) {
        if (activityLauncher == null || intent == null)
            throw TorvenorException(TorvenorErrorCode.INIT_NOT_CALLED)
        intent?.putExtra("config", config)
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String) {
        start(
            documentId, identifier, null
        )
    }

    /**
     * Tries only after an init has built the intent; any exception from unregistering, such as for
     * a context it was never registered on, is swallowed.
     */
    fun unRegisterEvent(context: Context) {
        if (intent != null) {
            try {
                context.unregisterReceiver(eventBroadcastReceiver)
            } catch (e: Exception) {}
        }
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?) {
        start(
            documentId, identifier, tokenId, null
        )
    }

    @Throws(TorvenorException::class)
    fun start(documentId: String, identifier: String, tokenId: String?, additionalData: HashMap<String, String>?) {
        // Stored before the checks, so a start that throws still changes the id used for results
        // without data.
        this.documentId = documentId
        if (activityLauncher == null || intent == null) throw TorvenorException(
            TorvenorErrorCode.INIT_NOT_CALLED
        )
        // A live weakly held listener or responseListener must exist, otherwise no one would
        // receive the result.
        if (activityResponseListener?.get() == null && responseListener == null) throw TorvenorException(
            TorvenorErrorCode.UNIMPLEMENTED_RESPONSE_LISTENER
        )
        // Every launch rewrites all four extras, so a null tokenId or additionalData replaces the
        // value from an earlier start.
        intent?.putExtra("customer_identifier", identifier)
        intent?.putExtra("document_id", documentId)
        intent?.putExtra("token_id", tokenId)
        intent?.putExtra("additional_data", additionalData)
        activityLauncher!!.launch(intent)
    }

    override fun onActivityResult(result: ActivityResult) {
        val data = result.data
        val code = result.resultCode
        val response = TorvenorResponse()
        response.code = code

        if (data != null) {
            response.message = data.getStringExtra("message")
            response.screen =
                data.getStringExtra("screen_name") ?: "starting_torvenor"
            response.documentId = data.getStringExtra("document_id")
            response.txnId = data.getStringExtra("txn_id")
            response.npciTxnId = data.getStringExtra("npci_txn_id")
            response.failingUrl = data.getStringExtra("failing_url")
            // When the extra is absent, errorCode falls back to the activity's result code.
            response.errorCode =
                data.getIntExtra("error_code", code)
            response.stackTrace = data.getStringExtra("stack_trace")
            // From API 33 the typed getSerializableExtra is used; older versions use the
            // deprecated untyped form and a cast.
            response.esignState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getSerializableExtra(
                    "esign_state", EsignState::class.java
                )
            } else {
                @Suppress("DEPRECATION") data.getSerializableExtra("esign_state") as EsignState?
            }
        } else {
            // Without data a synthetic 1002 result is built, but dispatch below still uses the
            // original result code. For example, result code 0 with no data goes to
            // onTorvenorFailure carrying code 1002 and "unknown error".
            response.documentId = documentId
            response.code = 1002
            response.errorCode = 1002
            response.message = "unknown error"
        }

        // The weakly held host listener is preferred; responseListener is used only when there is
        // none or it was collected.
        val listener: TorvenorResponseListener? = activityResponseListener?.get() ?: responseListener
        // 1001 is the success result code
        if (code == 1001) {
            if (response.message == null) response.message = "Success"
            listener?.onTorvenorSuccess(response)
        } else if(code == TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode) {
            response.errorCode = code
            listener?.onTorvenorFailure(response)
        } else {
            if(response.message == null) {
                response.message ="Failure"
            }
            // Only has an effect on the no-data path, since results with data already default
            // screen to starting_torvenor.
            response.screen = response.screen ?: "starting_torvenor"
            listener?.onTorvenorFailure(response)
        }
    }

    /**
     * Broadcasts with a "data" extra are gateway events: the string is parsed with JSONObject,
     * which throws JSONException if it is malformed, and passed to the listener. All other
     * broadcasts are treated as toolbar clicks.
     */
    private inner class EventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.getStringExtra("data") != null) {
                val listener: TorvenorResponseListener? = activityResponseListener?.get() ?: responseListener
                listener?.onGatewayEvent(GatewayEvent(JSONObject(intent.getStringExtra("data")!!)))
            }else{
                // Reads the current state sent with the click, using the typed API from 33 and the
                // deprecated cast below it.
                val responseEsignState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent?.getSerializableExtra("currentState", TorvenorEsignStateObject::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent?.getSerializableExtra("currentState") as TorvenorEsignStateObject?
                }
                // Only "faq" and "close" are handled; any other itemClick value, or a null one, is
                // ignored.
                if(intent?.getStringExtra("itemClick") == "faq")
                    additionalFunctionalInterfaces?.onFaqClick(responseEsignState)
                else if(intent?.getStringExtra("itemClick") == "close"){
                    additionalFunctionalInterfaces?.onCloseClick(responseEsignState)
                }
            }
        }
    }
}
