/*
 * Drives PushMessagingService directly, built by Robolectric, with RemoteMessage data maps shaped
 * like FCM's. The tests check the notifications posted, the delivered reports the test server
 * records, and the FirebaseMessaging topic state. Each message is a JSON string built by message,
 * and push joins the strings into the array held under one data key. Tests that depend on the open
 * dialogue or the locale launch the activity first, so the nativeMethods calls can set them.
 */
package com.welroria.stopcar

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.welroria.stopcar.server.AppServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Lazy, so the service is created once per test and only when a test uses it.
     */
    private val service by lazy { Robolectric.setupService(PushMessagingService::class.java) }

    /**
     * An empty text adds one png attachment in place of the text.
     */
    private fun message(id: Int, fromId: Int, text: String = "Text $id") = JSONObject()
        .put("id", id).put("zSentDate", "2026-12-01T10:00:00+03:00").put("fromId", fromId).put("toId", 1)
        .put("title", "Ride $id").put("text", text).put("status", 0).put("visiblePush", true)
        .put("attachments", JSONArray(if (text.isEmpty()) listOf(JSONObject().put("fileId", "f").put("fileName", "a.png").put("ext", "png")) else listOf()))
        .put("fromName", "User $fromId").toString()

    /**
     * The type travels as a string and the messages as one JSON array; two messages give [m1,m2].
     */
    private fun push(type: Int, key: String, vararg messages: String) =
        service.onMessageReceived(RemoteMessage(mapOf("type" to "$type", key to messages.joinToString(",", "[", "]"))))

    @Test
    fun newTokenMovesTopicSubscriptionsToTheUser() {
        val token = FirebaseMessaging.installToken
        File(app.filesDir, "userid").writeText("7")
        // Stale topics, including one for another user, are present before the refresh.
        FirebaseMessaging.topics[token] = mutableSetOf("5", "old")
        service.onNewToken(token)
        // resubscribe runs on a background thread, so the test waits until it ends.
        waitFor { FCMTokenUtil.currTask?.isAlive != true }
        // Only the stored user id remains as a topic.
        assertEquals(setOf("7"), FirebaseMessaging.topics[token])

        // An empty user id leaves no topic at all.
        File(app.filesDir, "userid").writeText("")
        service.onNewToken(token)
        waitFor { FCMTokenUtil.currTask?.isAlive != true }
        assertEquals(emptySet<String>(), FirebaseMessaging.topics[token])
    }

    @Test
    fun resubscribeRetriesUntilTheServerAnswers() {
        val token = FirebaseMessaging.installToken
        File(app.filesDir, "userid").writeText("9")
        FirebaseMessaging.topics.remove(token)
        // With the server down, the resubscribe attempts fail until it is back.
        AppServer.stop()
        service.onNewToken(token)
        // Lets the task run while the server is down before the server restarts.
        Thread.sleep(500)
        AppServer.start()
        waitFor { FCMTokenUtil.currTask?.isAlive != true }
        assertEquals(setOf("9"), FirebaseMessaging.topics[token])
    }

    @Test
    fun rideMessagesShowOneNotificationEachAndAreReportedDelivered() {
        push(PushNotification.TYPE_RIDE_MESSAGE_NEW, "systemMessages", message(1, -1000))
        // Without POST_NOTIFICATIONS nothing is posted.
        assertEquals(0, notifications.activeNotifications.size)

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        File(app.filesDir, "at").writeText("access")
        AppServer.deliveredReports.clear()
        push(PushNotification.TYPE_RIDE_MESSAGE_NEW, "systemMessages", message(1, -1000), message(3, -1000))
        // Two messages post two separate notifications.
        assertEquals(setOf(5, 7), notifications.activeNotifications.map { it.id }.toSet())
        // The report body holds the access token read from the "at" file and the ids in push
        // order.
        assertEquals("{\"accessToken\":\"access\",\"notifIds\":[1,3]}", AppServer.deliveredReports.single())

        push(PushNotification.TYPE_RIDE_MESSAGE_MARKED_AS_READ, "systemMessages", message(3, -1000))
        // After message 3 is marked as read, one notification, id 7, remains.
        assertEquals(listOf(7), notifications.activeNotifications.map { it.id })
        val intent = shadowOf(notifications.activeNotifications.single().notification.contentIntent).savedIntent
        // Tapping it opens the app on the rides screen.
        assertEquals("rides", intent.getStringExtra("launch"))
    }

    @Test
    fun userMessagesShowOneSummaryWithoutTheOpenDialogue() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        launch()
        // The second message has empty text, so it carries an attachment.
        push(PushNotification.TYPE_USER_MESSAGE_NEW, "userMessages", message(10, 5), message(11, 6, ""))
        val summary = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.activeNotifications.single().notification)!!
        // The title is in Russian, counting 2, because the locale is "ru".
        assertEquals("У вас 2 новых сообщения", summary.conversationTitle)
        // A text message shows its text, and an attachment message shows a photo count line.
        assertEquals(listOf("Text 10", "1 фотография"), summary.messages.map { it.text.toString() })

        // While the dialogue with user 5 is open, that sender's message leaves the summary, and
        // one message remains.
        call("setViewingDialogueWithId", 5)
        push(PushNotification.TYPE_USER_MESSAGE_EDITED, "userMessages", message(10, 5), message(11, 6, ""))
        val filtered = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications.activeNotifications.single().notification)!!
        assertEquals("У вас 1 новое сообщение", filtered.conversationTitle)

        push(PushNotification.TYPE_USER_MESSAGE_MARKED_AS_READ, "userMessages", message(10, 5))
        // The read mark clears the summary entirely.
        assertTrue(notifications.activeNotifications.isEmpty())
    }

    @Test
    fun logFirebaseEventLogsNamedEventsOnly() {
        launch()
        // A named event answers true and is logged under that name.
        assertEquals(true, call("logFirebaseEvent", "ride_started").value)
        assertEquals("ride_started", FirebaseAnalytics.getInstance(app).events.last().first)
        // An empty name answers false and logs nothing.
        assertEquals(false, call("logFirebaseEvent", "").value)
        assertNull(FirebaseAnalytics.getInstance(app).events.lastOrNull { it.first.isEmpty() })
    }
}
