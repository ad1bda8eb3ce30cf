// Small working replacement for the STOMP client library's frames (no registry here serves it):
// a command, its headers and a payload, written and read in STOMP 1.2's text form.
package ua.naiksoftware.stomp.dto

/**
 * Headers are held as a map here, where the library's frame keeps a list of StompHeader.
 */
class StompMessage(val stompCommand: String, val headers: Map<String, String>, val payload: String = "") {
    fun findHeader(key: String): String? = headers[key]

    fun compile(): String = buildString {
        append(stompCommand).append('\n')
        headers.forEach { (key, value) -> append(key).append(':').append(value).append('\n') }
        append('\n').append(payload).append('\u0000')
    }

    companion object {
        /** A heart-beat (a bare end of line) reads as null. */
        fun parse(frame: String): StompMessage? {
            val text = frame.trimStart('\n', '\r').substringBefore('\u0000')
            if (text.isEmpty()) return null
            val head = text.substringBefore("\n\n").lines()
            val headers = LinkedHashMap<String, String>()
            head.drop(1).filter { it.contains(':') }.forEach { headers.putIfAbsent(it.substringBefore(':'), it.substringAfter(':')) }
            return StompMessage(head[0].trim(), headers, text.substringAfter("\n\n", ""))
        }
    }
}
