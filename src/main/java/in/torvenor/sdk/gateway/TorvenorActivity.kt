/*
 * Runs an SDK flow inside a navigation graph named by the launching intent, first copying the
 * intent's extras into a shared view model. Every exit goes through sendIntentResult, which writes
 * the identifiers and a result bundle into the activity's own intent and uses "response_code" as
 * the result code. The exits are a fragment result, the close button, a missing graph and an
 * uncaught exception. The toolbar FAQ and close buttons are set up in onResume from the config,
 * and their clicks are broadcast within the app's own package.
 */
package `in`.torvenor.sdk.gateway

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import `in`.torvenor.sdk.gateway.model.TorvenorConfig
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import java.io.File
import java.io.PrintWriter
import java.io.Serializable
import java.io.StringWriter
import gatewayres.GatewayIds
import gatewayres.GatewayLayouts
import gatewayres.GatewayStrings

@Keep
class TorvenorActivity : AppCompatActivity(GatewayLayouts.torvenorActivity) {

    private var closeButton: ImageView? = null
    private var faqButton: ImageView? = null
    /**
     * Captured when the activity is constructed, before onCreate installs its own handler, so it
     * holds the handler that was in place before; onStop puts it back.
     */
    val defaultUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
    private val viewModel: TorvenorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty string for these three fields, while tokenId and mode
        // stay null.
        viewModel.aarVersion = intent.getStringExtra("aar_version") ?: ""
        viewModel.documentId = intent.getStringExtra("document_id") ?: ""
        viewModel.identifier = intent.getStringExtra("customer_identifier") ?: ""
        viewModel.tokenId = intent.getStringExtra("token_id")
        viewModel.mode = intent.getStringExtra("mode")
        // A value of 0 means no graph was supplied, which is checked below.
        viewModel.navigationGraph = intent.getIntExtra("navigation_graph", 0)

        // Replaces the process-wide handler until onStop. An uncaught exception on any thread
        // returns code 1004 with its message and stack trace, then finishes. One on the main
        // thread has ended its looper, so it then goes on to the previous handler as well.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val stackTraceString = try {
                // The trace is printed into a string buffer; if that throws, an empty trace is
                // sent instead.
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                sw.toString()
            } catch (e: Exception) {
                ""
            }

            sendIntentResult(
                bundleOf(
                    "response_code" to 1004,
                    "message" to throwable.message,
                    "stack_trace" to stackTraceString
                )
            )
            finish()
            if (thread == Looper.getMainLooper().thread) defaultUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }

        // From API 33 the typed lookup is used, and a missing extra keeps the view model's
        // existing value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            viewModel.config =
                intent.getSerializableExtra("config", TorvenorConfig::class.java)
                    ?: viewModel.config
            viewModel.additionalData =
                intent.getSerializableExtra("additional_data", HashMap::class.java)
                    ?: viewModel.additionalData
        } else {
            // On older versions "config" must be present and be a TorvenorConfig for this cast to
            // succeed.
            viewModel.config = intent.getSerializableExtra("config") as TorvenorConfig
            (intent.getSerializableExtra("additional_data"))?.let {
                viewModel.additionalData = it as HashMap<String, Any>?
            }
        }

        // Called only after the view model is filled, so fragments recreated during this call read
        // the populated fields.
        super.onCreate(savedInstanceState)

        // Any fragment posting "torvenor_result" ends the activity with that bundle. The "torvenor"
        // cache folder is removed before finishing.
        supportFragmentManager.setFragmentResultListener(
            "torvenor_result",
            this
        ) { _, bundle ->
            sendIntentResult(bundle)
            try {
                // For example, with cacheDir "/data/.../cache" this removes
                // "/data/.../cache/torvenor" and everything under it.
                File(cacheDir.path + File.separator + "torvenor").deleteRecursively()
            } catch (e: Exception) {
                // Cache cleanup failures are ignored
            }
            finish()
        }

        val navHostFragment = supportFragmentManager.findFragmentById(GatewayIds.navHostFragment) as NavHostFragment
        val navController = navHostFragment.navController
        // With a non-zero graph id the flow starts; otherwise the activity ends at once with code
        // 1002.
        if (viewModel.navigationGraph != 0) {
            navController.setGraph(viewModel.navigationGraph)
        } else {
            sendIntentResult(bundleOf("response_code" to 1002))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The views are looked up on every resume and reconfigured from the current config.
        closeButton = findViewById(GatewayIds.closeButton)
        faqButton = findViewById(GatewayIds.faqButton)
        Log.d("TAG", "onResume: ${viewModel.config.faqButton}");
        if(viewModel.config.faqButton != null){
            // The config value is used as a drawable resource id.
            faqButton?.setBackgroundResource(viewModel.config.faqButton as Int)
            faqButton?.visibility = View.VISIBLE
            faqButton?.setOnClickListener {
                val intent = Intent()
                Log.d("TAG", "onResume: faq");
                intent.setAction("toolbar_item_click")
                // Limiting the broadcast to this package means only receivers in the host app get
                // the click.
                intent.setPackage(packageName)
                intent.putExtra("itemClick","faq")
                // The view model's current state goes with the click, so a receiver can see where
                // in the flow it happened.
                intent.putExtra("currentState",viewModel.currentState.get() as Serializable?)
                Log.d("TAG", "loadWebviewWithGivenUrl: "+viewModel.currentState.get())
                sendBroadcast(intent)
            }
        }
        else{
            faqButton?.visibility = View.GONE
        }

        if(viewModel.config.closeButton != null){
            closeButton?.setBackgroundResource(viewModel.config.closeButton as Int)
            closeButton?.visibility = View.VISIBLE
            closeButton?.setOnClickListener {
                val intent = Intent()
                intent.setAction("toolbar_item_click")
                intent.setPackage(packageName)
                intent.putExtra("itemClick","close")
                intent.putExtra("currentState",viewModel.currentState.get() as Serializable?)
                Log.d("TAG", "loadWebviewWithGivenUrl: "+viewModel.currentState.get())
                sendBroadcast(intent)
                // Unlike the FAQ click, a close click also ends the activity, with code -1000 and
                // the closed-by-user message.
                sendIntentResult(
                    bundleOf(
                        "response_code" to -1000,
                        "message" to resources.getString(GatewayStrings.closedByUserMessage)
                    )
                )
                finish()
            }
        } else{
            closeButton?.visibility = View.GONE
        }
    }

    override fun onStop() {
        // Restores the handler captured at construction, so the crash handler above stops
        // reporting once the activity stops.
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler)
        super.onStop()
    }

    private fun sendIntentResult(result: Bundle) {
        // Each identifier keeps the value already in the intent and falls back to the view model's
        // value only when it is missing.
        intent.putExtra(
            "document_id",
            intent.getStringExtra("document_id") ?: viewModel.documentId
        )
        intent.putExtra("txn_id", viewModel.txnId)
        intent.putExtra(
            "customer_identifier",
            intent.getStringExtra("customer_identifier") ?: viewModel.identifier
        )
        intent.putExtra(
            "token_id",
            intent.getStringExtra("token_id") ?: viewModel.tokenId
        )
        intent.putExtra(
            "mode",
            intent.getStringExtra("mode") ?: viewModel.mode
        )
        // The result keys are added last, so any key they share with the identifiers above
        // replaces that identifier.
        intent.putExtras(result)
        // If the bundle has no "response_code", getInt yields 0, and that becomes the result code.
        this.setResult(result.getInt("response_code"), intent)
    }
}
