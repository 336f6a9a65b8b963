package upi

/** An installed UPI app, as listed to the page. */
typealias AppInfo = kj.UpiAppInfo
