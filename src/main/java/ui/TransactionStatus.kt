package ui

typealias TransactionStatus = upi.TransactionStatus
