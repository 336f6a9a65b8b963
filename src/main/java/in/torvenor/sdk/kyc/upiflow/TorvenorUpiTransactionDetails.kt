/*
 * Holds the result fields of one UPI transaction as an immutable value, where every field except
 * the status may be null.
 */
package `in`.torvenor.sdk.kyc.upiflow

import androidx.annotation.Keep
import upi.TransactionStatus

@Keep
data class TorvenorUpiTransactionDetails (
    val transactionId: String?,
    val responseCode: String?,
    val approvalRefNo:String?,
    val transactionStatus: TransactionStatus,
    val transactionRefId: String?,
    val amount: String?
)
