// Stand-in for a Wi-Fi canvas's HTTPS command server (a device): POST /command on 127.0.0.1, with a
// self-signed key made by the JDK's keytool; it runs the URL-encoded command on the canvas the phone
// joined (PhoneWifi) and answers as ProvisioningResponseParser reads a canvas's reply.
package com.jalsatro.standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CanvasServer {
    private const val PASSWORD = "standin"

    /** The command URL, once the server has started. */
    val url: String by lazy { start() }

    private fun start(): String {
        val keystore = File.createTempFile("canvas", ".p12").apply { delete(); deleteOnExit() }
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
            "-alias", "canvas", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=canvas", "-validity", "3650",
            "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
            .redirectErrorStream(true).start()
        check(keytool.waitFor() == 0) { "keytool failed: " + keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/command") { exchange ->
            val command = URLDecoder.decode(exchange.requestBody.readBytes().toString(Charsets.UTF_8), "UTF-8")
            val canvas = PhoneWifi.joined
            val (status, body) = when {
                exchange.requestMethod != "POST" -> 405 to "POST only"
                canvas == null -> 503 to "No canvas"
                else -> canvas.run(command).let { reply ->
                    if (reply.failed) 400 to reply.message
                    else 200 to JSONObject().put("desc", JSONArray().put(JSONObject()
                        .put("name", command.substringBefore(":="))
                        .put("params", JSONObject().put("response_code", reply.responseCode)
                            .put("message", reply.message).putOpt("message_json", reply.messageJson)))).toString()
                }
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return "https://127.0.0.1:${server.address.port}/command"
    }
}
