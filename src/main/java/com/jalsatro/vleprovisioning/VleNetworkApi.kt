/*
 * Sends JSON requests over HttpURLConnection on a coroutine dispatcher and returns the outcome as
 * a VleNetworkResponse value. A caller builds a VleNetworkRequest, which may carry the
 * all-accepting hostname verifier and socket factory defined here, and passes it to
 * callSuspending. That method gets a connection from UrlConnectionProvider on the plain or local
 * route, sets method, timeouts, TLS hooks and headers, writes the body, and then reads the status
 * code and body text. convertStreamToString turns the reply stream into text and closes it.
 * Exceptions are caught rather than thrown, and their class name and message are put into the
 * response body.
 */
package com.jalsatro.vleprovisioning

import android.annotation.SuppressLint
import android.content.Context
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The internal constructor lets code in the same module supply its own connection provider and
 * dispatcher.
 */
class VleNetworkApi internal constructor(
    internal val urlConnectionProvider: UrlConnectionProvider,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Builds the provider from the Context and keeps the Dispatchers.IO default.
     */
    constructor(context: Context) : this(UrlConnectionProvider(context))

    companion object {
        private const val TAG = "VleNetworkApi"
        
        // The system property vle.canvas.url points it elsewhere (the stand-in canvas server).
        val CANVAS_URL: String get() = System.getProperty("vle.canvas.url") ?: "https://192.168.43.1:8080/command"

        const val DEFAULT_HTTP_READ_TIMEOUT_MS = 15000
    }

    data class VleNetworkResponse(
        val responseCode: Int,
        val responseBody: String? = null,
        val error: Exception? = null
    ) {
        /**
         * Only codes of -1 or below count here, which is what error() produces by default; code 0
         * is neither this nor successful.
         */
        val hasUnknownError: Boolean
            get() = responseCode <= -1

        val isSuccessful
            get() = responseCode in 200..299

        override fun toString(): String =
            "NetworkResponse(responseCode=$responseCode, responseBody=$responseBody, error=$error)"

        companion object {
            fun success(responseBody: String) = VleNetworkResponse(
                responseCode = HttpURLConnection.HTTP_OK,
                responseBody = responseBody
            )

            fun error(
                code: Int = -1,
                exception: Exception? = null
            ) = VleNetworkResponse(
                responseCode = code,
                error = exception
            )
        }
    }

    /**
     * Accepts every host name, whatever the certificate says.
     */
    val permissiveHostVerifier = HostnameVerifier { _, _ -> true }

    /**
     * The trust manager's check methods have empty bodies, so every certificate chain is accepted;
     * a new SSLContext and factory are built on each call.
     */
    fun getPermissiveSocketFactory(): SSLSocketFactory {
        /*
         * Create a trust manager that does not validate certificate chains
         */
        val trustAllCerts = arrayOf<TrustManager>(@SuppressLint("CustomX509TrustManager") object : X509TrustManager {
            @SuppressLint("TrustAllX509TrustManager")
            override fun checkClientTrusted(
                chain: Array<X509Certificate>,
                authType: String) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            override fun checkServerTrusted(
                chain: Array<X509Certificate>,
                authType: String) {
            }

            override fun getAcceptedIssuers(): Array<X509Certificate>? {
                return null
            }
        })

        // install the all-trusting trust manager
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, trustAllCerts, SecureRandom())
        return ctx.socketFactory
    }

    suspend fun callSuspending(
        request: VleNetworkRequest,
        localRoute: Boolean
    ): VleNetworkResponse = withContext(ioDispatcher) {
        var connection: HttpURLConnection? = null
        var responseCode: Int = 0
        var responseBody: String? = null

        // Every call waits two seconds before opening the connection.
        delay(2000)
        try {
            // localRoute picks which provider method builds the connection for the same URL.
            val url = if (!localRoute) {
                urlConnectionProvider.urlConnection(
                    sUrl = request.url
                )
            } else {
                urlConnectionProvider.localUrlConnection(
                    sUrl = request.url
                )
            }
            connection = url as HttpURLConnection?
            // Without a connection nothing was sent: an unknown error, not the code 0 that the
            // provision command counts as success.
            if (connection == null) return@withContext VleNetworkResponse.error()
            connection.apply {
                readTimeout = DEFAULT_HTTP_READ_TIMEOUT_MS
                // A timeout of 0 or less leaves the connection's own connect timeout unchanged.
                if (request.timeout > 0) {
                    connectTimeout = request.timeout
                }
                // A GET carries no body; setting output would turn it into a POST.
                doOutput = request.requestMethod != "GET"
                val method = request.requestMethod
                if (method != null) {
                    // With an explicit method, input is read only for GET or POST; with no method,
                    // input stays on.
                    doInput = method == "GET" || method == "POST"
                    requestMethod = method
                } else {
                    doInput = true
                }

                if (request.ignoreResponseBody) {
                    doInput = false
                }
                // The URL must produce an HttpsURLConnection, because the verifier is always set
                // through this cast; any other connection type throws, and the outer catch records
                // that exception.
                request.customSslSocketFactory?.also {
                    /* Permissive SSL */
                    (this as HttpsURLConnection).sslSocketFactory = it
                }
                /* Permissive Host */
                (this as HttpsURLConnection).hostnameVerifier = request.customHostNameVerifier
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                /* Hydrate provided headers */
                request.headers.onEach {
                    setRequestProperty(it.key, it.value)
                }

                if (doOutput) {
                    // toByteArray encodes as UTF-8, and the fixed length is the byte count, not
                    // the character count.
                    val post = request.body.toByteArray()
                    setFixedLengthStreamingMode(post.size)
                    val os = BufferedOutputStream(outputStream)
                    os.write(post)
                    os.flush()
                    os.close()
                }
                responseCode = try {
                    this.responseCode
                } catch (e: IOException) {
                    // A second failure here leaves this block and reaches the outer catch.
                    this.responseCode
                }
                // The body is read for any non-2xx code, even when doInput is off. For example, a
                // PUT that returns 500 is read, but one that returns 204 is not.
                if (!request.ignoreResponseBody && (responseCode !in 200..299 || this.doInput)) {
                    @Suppress("BlockingMethodInNonBlockingContext")
                    responseBody = try {
                        convertStreamToString(this.inputStream, false)
                    } catch (e: IOException) {
                        // HttpURLConnection throws on inputStream for error statuses, so the body
                        // text comes from errorStream instead.
                        convertStreamToString(this.errorStream, false)
                    }
                }
            }
        } catch (e: Exception) {
            // responseCode keeps whatever value it had reached, so a failure before the status was
            // read leaves 0.
            responseBody = "${e::class.java.simpleName} : ${e.message}"
        } finally {
            connection?.disconnect()
        }
        // The error field is never filled here; exception details travel only in responseBody.
        return@withContext VleNetworkResponse (
            responseCode = responseCode,
            responseBody = responseBody
        )
    }

    private fun convertStreamToString(
        streamToConvert: InputStream,
        newLines: Boolean
    ): String {
        val data = BufferedReader(InputStreamReader(streamToConvert))
        val convertResult = StringBuilder()
        // With newLines false, the lines are joined with nothing between them, so "a\nb" becomes
        // "ab".
        val endChar = if (newLines) {
            "\n"
        } else {
            ""
        }
        var line: String?
        try {
            while (data.readLine().also { line = it } != null) {
                convertResult.append(line).append(endChar)
            }
        } catch (e: IOException) {
            Timber.tag(TAG).w(e, "Caught while trying to convert Stream to String.")
        } finally {
            // The caller's stream is always closed, whether or not reading succeeded.
            try {
                streamToConvert.close()
            } catch (e: IOException) {
                Timber.tag(TAG).w(e, "Caught while trying to close InputStream.")
            }
        }
        return convertResult.toString()
    }

    /**
     * The default url comes from CANVAS_URL when the request is constructed, and the default
     * timeout is the same 15000 ms that is used as the read timeout.
     */
    data class VleNetworkRequest(
        val body: String,
        val customHostNameVerifier: HostnameVerifier,
        val customSslSocketFactory: SSLSocketFactory? = null,
        val requestMethod: String? = null,
        val url: String = CANVAS_URL,
        val headers: Map<String, String> = emptyMap(),
        var timeout: Int = DEFAULT_HTTP_READ_TIMEOUT_MS,
        val useAuth: Boolean = false,
        val onAuthRefresh: Boolean = false,
        val ignoreResponseBody: Boolean = false
    ) {
        override fun toString(): String =
            "VleNetworkRequest(body=$body, customSslSocketFactory=$customSslSocketFactory, " +
                "customHostNameVerifier=$customHostNameVerifier, url='$url',headers=$headers, " +
                "timeout=$timeout, useAuth=$useAuth, requestMethod=$requestMethod, " +
                "onAuthRefresh=$onAuthRefresh, ignoreResponseBody=$ignoreResponseBody)"
    }
}
