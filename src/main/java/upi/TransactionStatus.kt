/*
 * The three outcomes a transaction can carry, as enum constants.
 */
package upi

/**
 * The Status a UPI app reports for a transaction.
 */
enum class TransactionStatus {
    SUCCESS,
    FAILURE,
    SUBMITTED
}
