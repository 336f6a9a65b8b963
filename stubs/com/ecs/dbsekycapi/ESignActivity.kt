// Stand-in for CVL's eSign app (another vendor's app, not served): started with ESignLibApiParams in
// "API_PARAMS", it answers RESULT_OK with the stand-in eSign service provider's response XML in
// "ESIGN_RESPONSE_XML", or with ERROR true and the error response in "ESIGN_ERROR_XML".
package com.ecs.dbsekycapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ecs.cdslxsds.ESignLibApiParams
import esp.EsignServiceProvider

class ESignActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val params = intent.getSerializableExtra("API_PARAMS") as ESignLibApiParams?
        val answer = EsignServiceProvider.sign(params?.requestXML, params?.environment, listOf("PROD", "UAT"))
        val result = Intent().putExtra("ERROR", !answer.signed)
        result.putExtra(if (answer.signed) "ESIGN_RESPONSE_XML" else "ESIGN_ERROR_XML", answer.xml)
        setResult(RESULT_OK, result)
        finish()
    }
}
