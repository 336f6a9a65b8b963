// Stand-in for NSDL's eSign app (another vendor's app, not served): started with the eSign request
// XML in "msg" and the environment (PROD or PREPROD) in "env", it answers RESULT_OK with the
// response XML of the stand-in eSign service provider in "signedResponse".
package com.ixrotia.egov.esignaar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import esp.EsignServiceProvider

class NsdlEsignActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val answer = EsignServiceProvider.sign(intent.getStringExtra("msg"), intent.getStringExtra("env"), listOf("PROD", "PREPROD"))
        setResult(RESULT_OK, Intent().putExtra("signedResponse", answer.xml))
        finish()
    }
}
