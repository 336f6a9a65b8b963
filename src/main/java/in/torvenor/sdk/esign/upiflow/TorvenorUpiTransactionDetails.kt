/*
 * Holds the outcome of one UPI payment: identifiers, response code, amount, and a required
 * transaction status.
 */
package `in`.torvenor.sdk.esign.upiflow

import androidx.annotation.Keep
import upi.TransactionStatus

@Keep
data class TorvenorUpiTransactionDetails(
    val transactionId: String?,
    val responseCode: String?,
    val approvalRefNo: String?,
    val transactionStatus: TransactionStatus,
    val transactionRefId: String?,
    val amount: String?
)
