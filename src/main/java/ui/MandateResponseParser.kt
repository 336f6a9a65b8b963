package ui

/** A UPI app's mandate answer has the same form as its pay answer: one parser reads both. */
typealias MandateResponseParser = kj.UpiResponseParser
