// Small replacement for the app's server (server.example), which can't be had here: TLS on
// 127.0.0.1:443, the name and the trust set up by the build (a hosts file and a trust store in the
// test JVM's settings). It answers /api/fcmdetails from the Firebase stand-in's topics, keeps the
// notifdelivered reports, and speaks STOMP over WebSocket at /ws/websocket, where a caller
// publishes to a destination such as /user/{id}/push.
package com.welroria.stopcar.server

import com.google.firebase.messaging.FirebaseMessaging
import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import ua.naiksoftware.stomp.dto.StompMessage

object AppServer {
    private var server: MockWebServer? = null
    private val connections = CopyOnWriteArrayList<Connection>()
    private val messageIds = AtomicInteger()

    /** Bodies of the notifdelivered reports, in order. */
    val deliveredReports = CopyOnWriteArrayList<String>()

    /** STOMP connections accepted so far. */
    val connects = AtomicInteger()

    /** Destinations that open connections subscribe to. */
    val subscriptions: List<String>
        get() = connections.flatMap { it.subscriptions.values }

    fun start() {
        val password = System.getProperty("server.keystore.password").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("server.keystore")).use { keyStore.load(it, password) }
        val certificate = keyStore.getCertificate("server") as X509Certificate
        val key = keyStore.getKey("server", password) as PrivateKey
        val tls = HandshakeCertificates.Builder().heldCertificate(HeldCertificate(KeyPair(certificate.publicKey, key), certificate)).build()
        server = MockWebServer().apply {
            useHttps(tls.sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl?.encodedPath) {
                    "/api/fcmdetails" -> fcmDetails(request.requestUrl?.queryParameter("token") ?: "")
                    "/api/notifdelivered" -> MockResponse().also { deliveredReports.add(request.body.readUtf8()) }
                    "/ws/websocket" -> MockResponse().withWebSocketUpgrade(Connection())
                    else -> MockResponse().setResponseCode(404)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun stop() {
        dropConnections()
        server?.shutdown()
        server = null
    }

    /** The token's topics as FCM lists them: {"rel": {"topics": {name: {}}}}. */
    private fun fcmDetails(token: String): MockResponse {
        val topics = JSONObject()
        FirebaseMessaging.topics[token]?.forEach { topics.put(it, JSONObject()) }
        return MockResponse().setBody(JSONObject().put("rel", JSONObject().put("topics", topics)).toString())
    }

    /** Sends the payload to every subscription of the destination; answers how many got it. */
    fun publish(destination: String, payload: String): Int {
        var sent = 0
        for (connection in connections) {
            connection.subscriptions.filterValues { it == destination }.keys.forEach { id ->
                val headers = mapOf("destination" to destination, "subscription" to id,
                    "message-id" to messageIds.incrementAndGet().toString(), "content-type" to "text/plain")
                if (connection.socket?.send(StompMessage("MESSAGE", headers, payload).compile()) == true) sent++
            }
        }
        return sent
    }

    /** Closes every STOMP connection from the server's side. */
    fun dropConnections() {
        connections.forEach { it.socket?.close(1001, "going away") }
        connections.clear()
    }

    private class Connection : WebSocketListener() {
        var socket: WebSocket? = null
        val subscriptions = ConcurrentHashMap<String, String>()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            connections.add(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = StompMessage.parse(text) ?: return
            when (frame.stompCommand) {
                "CONNECT", "STOMP" -> {
                    connects.incrementAndGet()
                    webSocket.send(StompMessage("CONNECTED", mapOf("version" to "1.2", "heart-beat" to "0,0")).compile())
                }
                "SUBSCRIBE" -> subscriptions[frame.findHeader("id") ?: ""] = frame.findHeader("destination") ?: ""
                "UNSUBSCRIBE" -> subscriptions.remove(frame.findHeader("id"))
                "DISCONNECT" -> webSocket.close(1000, null)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(this)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            connections.remove(this)
        }
    }
}
