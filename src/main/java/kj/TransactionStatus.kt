package kj

typealias TransactionStatus = upi.TransactionStatus
