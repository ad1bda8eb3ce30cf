/*
 * Parses an FCM data message into a PushNotification, shows it, and only after that reports the
 * shown message ids to the server's notifdelivered endpoint. One Gson instance does both
 * directions: it reads the two message arrays and writes the delivered request. The report goes
 * out only when the "at" file holds a token, and every failure in it is logged rather than thrown.
 * A refreshed FCM token goes straight to FCMTokenUtil.resubscribe.
 */
package com.welroria.stopcar

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZonedDateTime

/**
 * Receives FCM data messages: shows them with PushNotifUtil, then reports their message ids as
 * delivered, with the access token stored by reloginNotifications. A new token resubscribes the
 * user's topic.
 */
class PushMessagingService : FirebaseMessagingService() {
    /**
     * Dates arrive as ISO strings with an offset, such as 2026-12-01T10:00:00+03:00, which
     * ZonedDateTime.parse reads as they are.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(ZonedDateTime::class.java, JsonDeserializer { json, _, _ -> ZonedDateTime.parse(json.asString) })
        .create()
    /**
     * The anonymous TypeToken subclass keeps the element type List<RideMessage>, which a plain
     * class literal would lose to erasure.
     */
    private val messagesType = object : TypeToken<List<RideMessage>>() {}.type

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing key becomes an empty array, and a missing or non-numeric type becomes -1, so a
        // message with an empty data map still yields an empty notification.
        val notif = PushNotification(
            userMessages = gson.fromJson(message.data["userMessages"] ?: "[]", messagesType),
            systemMessages = gson.fromJson(message.data["systemMessages"] ?: "[]", messagesType),
            type = message.data["type"]?.toIntOrNull() ?: -1,
        )
        PushNotifUtil.showPush(this, notif)

        // An absent file and an empty file both give "", and then no report is sent.
        val at = File(filesDir, "at").takeIf { it.exists() }?.readText() ?: ""
        if (at.isNotEmpty()) {
            // User message ids come first, then system ones; system messages with ids 1 and 3 give
            // notifIds [1,3].
            reportDelivered(NotifDeliveredRequest(at, (notif.userMessages + notif.systemMessages).map { it.id }))
        }
    }

    /**
     * Any exception, including a connection failure or a bad URL, is caught and logged, so a
     * failed report never reaches onMessageReceived.
     */
    private fun reportDelivered(request: NotifDeliveredRequest) {
        try {
            val connection = URL(AppConst.SERVER_API_URL + "notifdelivered").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(gson.toJson(request).toByteArray()) }
                // Reading responseCode waits for the server's answer, which is only logged; the
                // body is never read.
                Log.i("PushMessagingService", "Delivered report answered ${connection.responseCode}")
            } finally {
                // Runs even when the write throws, so the connection is released on every path
                // after it opens.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.e("PushMessagingService", "Delivered report failed", e)
        }
    }

    override fun onNewToken(token: String) {
        FCMTokenUtil.resubscribe(this, token)
    }
}
