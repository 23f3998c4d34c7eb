package com.jalsatro.vleprovisioning

/**
 * Wifi Demo Command exception class.
 *
 * @property errorCode identifies the specific error.
 * @param errorMessage describes the error.
 * @property errorDetails provides additional information on the error.
 * @param errorThrowable represents the Throwable that may have caused this exception.
 */
class WifiResponseException(
    val errorCode: String? = null,
    errorMessage: String? = null,
    val errorDetails: String? = null,
    errorThrowable: Throwable? = null
) : Exception(errorMessage, errorThrowable) {

    /**
     * message holds the errorMessage given to Exception. The cause from errorThrowable is left out
     * of this text.
     */
    override fun toString(): String {
        return "WifiResponseException(" +
                "errorCode=$errorCode, " +
                "errorMessage=$message, " +
                "errorDetails=$errorDetails)"
    }
}
