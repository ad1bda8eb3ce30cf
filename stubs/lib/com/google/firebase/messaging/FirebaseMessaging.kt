// Stand-in for Firebase Cloud Messaging, a Google service that can't be had here. It makes this
// install's token once and keeps the topics each token is subscribed to, which the app's server
// asks for. Delivering a message to the app's FirebaseMessagingService is the host's part.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.getOrPut(installToken) { ConcurrentHashMap.newKeySet() }.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics[installToken]?.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()
        /**
         * A new random UUID in each process, never rotated, unlike FCM, whose token survives app
         * restarts.
         */
        val installToken = UUID.randomUUID().toString()

        /** Each token's topics, as FCM keeps them. */
        val topics = ConcurrentHashMap<String, MutableSet<String>>()

        fun getInstance() = instance
    }
}

class RemoteMessage(val data: Map<String, String>)

abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
