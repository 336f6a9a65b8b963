// Stand-in for the eSign service provider behind the NSDL and CVL eSign apps (other vendors' apps and
// a signing service, not served). No Aadhaar authentication runs: it reads the eSign request XML,
// signs each InputHash with a key of its own (SHA256withRSA) and answers with an EsignResp XML, or
// with an error EsignResp (status 0) when the environment or the request is not one it serves.
package esp

import android.util.Base64
import java.io.StringReader
import java.security.KeyPairGenerator
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

object EsignServiceProvider {
    private val key by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

    class Answer(val signed: Boolean, val xml: String)

    fun sign(requestXml: String?, environment: String?, environments: List<String>): Answer {
        val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        val request = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(requestXml))).documentElement
        } catch (e: Exception) {
            null
        }
        val txn = request?.getAttribute("txn").orEmpty()
        val hashes = request?.getElementsByTagName("InputHash")
        val error = when {
            environment !in environments -> "Unknown environment $environment"
            request?.tagName != "Esign" -> "Not an eSign request"
            hashes == null || hashes.length == 0 -> "No document hash to sign"
            else -> null
        }
        if (error != null || hashes == null) {
            return Answer(false, """<EsignResp ver="2.1" status="0" ts="$ts" txn="$txn" errCode="ESP-ERR" errMsg="$error"/>""")
        }
        val signatures = (0 until hashes.length).joinToString("") { i ->
            val hash = hashes.item(i) as Element
            val signer = Signature.getInstance("SHA256withRSA").apply { initSign(key.private) }
            signer.update(hash.textContent.trim().toByteArray())
            val value = Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
            """<DocSignature id="${hash.getAttribute("id")}" sigHashAlgorithm="SHA256">$value</DocSignature>"""
        }
        return Answer(
            true,
            """<EsignResp ver="2.1" status="1" ts="$ts" txn="$txn" resCode="${UUID.randomUUID()}" errCode="NA" errMsg="NA">""" +
                "<Signatures>$signatures</Signatures></EsignResp>",
        )
    }
}
