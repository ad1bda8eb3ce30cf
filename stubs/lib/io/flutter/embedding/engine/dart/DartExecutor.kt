// Stand-in for the Flutter engine's Dart executor: the app's binary messenger. The Dart side is the
// host's part: it sends messages with sendFromDart and finds what the app sent in messagesToDart.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** What the app sent to the Dart side, in order: channel and message. */
    val messagesToDart = mutableListOf<Pair<String, ByteBuffer?>>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        messagesToDart.add(channel to message)
        // Replies null at once, where the real engine relays the Dart side's reply.
        callback?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message from the Dart side; with no handler on the channel the reply is null. */
    fun sendFromDart(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        handlers[channel]?.onMessage(message, reply) ?: reply.reply(null)
    }
}
