// Small working replacement for the STOMP client library (ua.naiksoftware.stomp), which no registry
// here serves: STOMP 1.2 frames over OkHttp's WebSocket, published through RxJava 2 Flowables.
package ua.naiksoftware.stomp

import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ua.naiksoftware.stomp.dto.LifecycleEvent
import ua.naiksoftware.stomp.dto.StompMessage

object Stomp {
    /**
     * Only OKHTTP is defined, where the library's enum also offers JWEBSOCKET.
     */
    enum class ConnectionProvider { OKHTTP }

    /**
     * The provider argument is ignored here, whereas the library uses it to choose which WebSocket
     * implementation carries the connection.
     */
    fun over(provider: ConnectionProvider, uri: String, connectHttpHeaders: Map<String, String>?, okHttpClient: OkHttpClient?) =
        StompClient(uri, connectHttpHeaders.orEmpty(), okHttpClient ?: OkHttpClient())
}

/**
 * Connects with CONNECT (heart-beat as set), sends SUBSCRIBE while a topic is subscribed and
 * UNSUBSCRIBE once it is disposed, subscribing again after each CONNECTED, and routes MESSAGE frames
 * to their destination's topic.
 */
class StompClient(private val uri: String, private val headers: Map<String, String>, private val client: OkHttpClient) {
    private val lifecycle = PublishProcessor.create<LifecycleEvent>().toSerialized()
    private val messages = PublishProcessor.create<StompMessage>().toSerialized()
    private val subscriptions = ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger()
    private var clientHeartbeat = 0
    private var serverHeartbeat = 0
    @Volatile private var socket: WebSocket? = null

    @Volatile var isConnected = false
        private set

    /**
     * These values only fill the heart-beat header of CONNECT: this stub never sends heart-beats
     * of its own and never watches the server's, unlike the library, which does both and reports a
     * missed server beat as FAILED_SERVER_HEARTBEAT, an event never emitted here.
     */
    fun withClientHeartbeat(ms: Int) = apply { clientHeartbeat = ms }

    fun withServerHeartbeat(ms: Int) = apply { serverHeartbeat = ms }

    fun lifecycle(): Flowable<LifecycleEvent> = lifecycle

    fun topic(destination: String): Flowable<StompMessage> = messages
        .filter { it.findHeader("destination") == destination }
        .doOnSubscribe {
            val id = ids.incrementAndGet().toString()
            subscriptions[destination] = id
            if (isConnected) send("SUBSCRIBE", "id" to id, "destination" to destination)
        }
        .doOnCancel {
            subscriptions.remove(destination)?.let { if (isConnected) send("UNSUBSCRIBE", "id" to it) }
        }

    /** A connection that is open or opening is kept. */
    fun connect() {
        if (socket != null) return
        val request = Request.Builder().url(uri)
        headers.forEach { (key, value) -> request.header(key, value) }
        socket = client.newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                lifecycle.onNext(LifecycleEvent(LifecycleEvent.Type.OPENED))
                send("CONNECT", "accept-version" to "1.2", "host" to response.request.url.host,
                    "heart-beat" to "$clientHeartbeat,$serverHeartbeat")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = StompMessage.parse(text) ?: return
                when (frame.stompCommand) {
                    "CONNECTED" -> {
                        isConnected = true
                        subscriptions.forEach { (destination, id) -> send("SUBSCRIBE", "id" to id, "destination" to destination) }
                    }
                    "MESSAGE" -> messages.onNext(frame)
                    "ERROR" -> lifecycle.onNext(LifecycleEvent(LifecycleEvent.Type.ERROR, Exception(frame.findHeader("message"))))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lifecycle.onNext(LifecycleEvent(LifecycleEvent.Type.ERROR, Exception(t)))
                closed(webSocket)
            }
        })
    }

    fun disconnect() {
        if (isConnected) send("DISCONNECT")
        isConnected = false
        socket?.close(1000, null)
    }

    private fun closed(webSocket: WebSocket) {
        if (socket != webSocket) return
        socket = null
        isConnected = false
        lifecycle.onNext(LifecycleEvent(LifecycleEvent.Type.CLOSED))
    }

    private fun send(command: String, vararg headers: Pair<String, String>) {
        socket?.send(StompMessage(command, mapOf(*headers)).compile())
    }
}
