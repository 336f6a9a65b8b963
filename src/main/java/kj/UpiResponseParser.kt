/*
 * Splits the response into fields keyed in lower case, then builds TorvenorUpiTransactionDetails
 * from them. Every field but status comes back null when it is missing.
 */
package kj

import `in`.torvenor.sdk.kyc.upiflow.TorvenorUpiTransactionDetails
import upi.TransactionStatus

/**
 * Reads the "response" a UPI app returns: key=value pairs joined by '&', keys in any case
 * (txnId, responseCode, ApprovalRefNo, Status, txnRef, amount). A missing or unknown Status throws.
 */
object UpiResponseParser {

    fun parse(response: String): TorvenorUpiTransactionDetails {
        val fields = HashMap<String, String>()
        for (pair in response.split("&")) {
            // limit 2 keeps any '=' inside a value; a piece with no '=' is skipped, and a repeated
            // key keeps its last value.
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2) fields[parts[0].trim().lowercase()] = parts[1].trim()
        }
        return TorvenorUpiTransactionDetails(
            transactionId = fields["txnid"],
            responseCode = fields["responsecode"],
            approvalRefNo = fields["approvalrefno"],
            transactionStatus = TransactionStatus.valueOf(fields["status"].orEmpty().uppercase()),
            transactionRefId = fields["txnref"],
            amount = fields["amount"]
        )
    }
}
