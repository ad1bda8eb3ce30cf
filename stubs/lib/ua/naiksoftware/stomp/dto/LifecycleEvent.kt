// Small working replacement for the STOMP client library's connection events.
package ua.naiksoftware.stomp.dto

/**
 * Carries no message or handshake response headers, unlike the library's event.
 */
class LifecycleEvent(val type: Type, val exception: Exception? = null) {
    enum class Type { OPENED, CLOSED, ERROR, FAILED_SERVER_HEARTBEAT }
}
