// Stand-in for the Flutter engine's channel classes (io.flutter.plugin.common): method calls and
// their replies encoded by a codec and carried over the binary messenger.
package io.flutter.plugin.common

import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}

class MethodCall(val method: String, val arguments: Any?)

interface MethodCodec {
    fun encodeMethodCall(call: MethodCall): ByteBuffer
    fun decodeMethodCall(message: ByteBuffer): MethodCall
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer
    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer
}

/**
 * JSON text: a call is {"method": name, "args": arguments}, a success reply [result], an error
 * reply [code, message, details]. Values are wrapped as org.json does, so lists become JSONArray.
 */
class JSONMethodCodec private constructor() : MethodCodec {
    override fun encodeMethodCall(call: MethodCall) =
        encode(JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)))

    override fun decodeMethodCall(message: ByteBuffer): MethodCall {
        val json = JSONObject(Charsets.UTF_8.decode(message.duplicate()).toString())
        return MethodCall(json.getString("method"), json.opt("args")?.takeIf { it != JSONObject.NULL })
    }

    override fun encodeSuccessEnvelope(result: Any?) = encode(JSONArray().put(JSONObject.wrap(result)))

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?) =
        encode(JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)))

    private fun encode(json: Any): ByteBuffer = ByteBuffer.wrap(json.toString().toByteArray())

    companion object {
        @JvmField val INSTANCE = JSONMethodCodec()
    }
}

/** The codec that platform view factories name for their creation arguments. */
class StandardMessageCodec private constructor() {
    companion object {
        /**
         * Has no encode or decode methods, unlike Flutter's StandardMessageCodec.
         */
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, val name: String, private val codec: MethodCodec) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), null)
    }

    /** Each call takes one reply; a second one throws IllegalStateException. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                var replied = false
                fun send(envelope: ByteBuffer?) {
                    check(!replied) { "Reply already submitted" }
                    replied = true
                    reply.reply(envelope)
                }
                // A handler exception reaches the sender here, whereas Flutter's MethodChannel
                // catches RuntimeException and replies with an error envelope.
                it.onMethodCall(codec.decodeMethodCall(message!!), object : Result {
                    override fun success(result: Any?) = send(codec.encodeSuccessEnvelope(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                    override fun notImplemented() = send(null)
                })
            }
        })
    }
}
