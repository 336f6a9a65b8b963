/*
 * SDK exception that carries an optional TorvenorErrorCode. The constructors differ in whether the
 * message comes from the error code or is passed in, and in whether a cause is attached.
 */
package `in`.torvenor.sdk.gateway.model

import androidx.annotation.Keep

import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode

@Keep
class TorvenorException : Exception {
    var errorCode: TorvenorErrorCode? = null
    /**
     * Overrides Throwable.message with its own field, so the text set by each constructor is what
     * callers read.
     */
    override var message: String? = null

    constructor(message: String?) : super(message) {
        this.message = message
    }
    /**
     * Without this override, super(cause) would derive the message from the cause. Here the error
     * code's message replaces it.
     */
    constructor(errorCode: TorvenorErrorCode, cause: Throwable?): super(cause) {
        this.errorCode = errorCode
        this.message = errorCode.message
    }
    constructor(errorCode: TorvenorErrorCode?, message: String?) : super() {
        this.errorCode = errorCode
        this.message = message
    }
    constructor(errorCode: TorvenorErrorCode?, cause: Throwable?, message: String?) : super(cause) {
        this.errorCode = errorCode
        this.message = message
    }
    constructor(errorCode: TorvenorErrorCode): super() {
        this.errorCode = errorCode
        this.message = errorCode.message
    }
}
