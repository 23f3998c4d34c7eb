/*
 * Groups the code, message and details of an error, any of which may be null.
 */
package com.jalsatro.vleprovisioning.models

data class WifiError(val errorCode: String?, val errorMessage: String?, val errorDetails: String?)
