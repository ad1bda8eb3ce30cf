/*
 * Reconciles this device's Firebase Cloud Messaging topic subscriptions with the server.
 * resubscribe starts a background thread that fetches the token's topics from the server,
 * unsubscribes from all but the stored user ID, and subscribes to that ID if it is absent. Each
 * Firebase call waits on the shared `completed` flag, which its listener sets, so the calls run
 * one at a time.
 */
package com.welroria.stopcar

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FCMTokenUtil {
    companion object {
        /**
         * Holds the worker so a later call can see whether one is still running.
         */
        var currTask: Thread? = null

        // Set by the task listeners on the main thread while the worker polls it.
        @Volatile
        private var completed = false

        /**
         * Returns at once; the work happens on currTask. An empty token clears myID, so every
         * server-listed topic gets unsubscribed and nothing is subscribed.
         */
        fun resubscribe(context: Context, fcmToken: String) {
            Log.e("FCMTokenUtil", "Resubscribing with new FCM token")

            var myID = ""
            if (File(context.filesDir, "userid").exists())
                myID = File(context.filesDir, "userid").readText()
            if (fcmToken.isEmpty())
                myID = ""

            // A call made while an earlier worker is alive returns here, so its token is not sent
            // to the server.
            if (currTask?.isAlive == true)
                return

            currTask = Thread {
                var url = AppConst.SERVER_API_URL + "fcmdetails?token=" + fcmToken
                var jsonRes: JSONObject = JSONObject()
                var done = false
                // retry every 2 seconds until the server answers
                while(!done) {
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URL(url).openConnection() as HttpURLConnection
                        connection.connect()
                        val res = connection.inputStream.use {
                            it.reader().use { reader -> reader.readText() }
                        }
                        Log.e("FCMTokenUtil", res)
                        // A body that is not valid JSON also throws into the catch below, so it is
                        // retried like a network failure.
                        jsonRes = JSONObject(res)
                        done = true
                    } catch (e: Exception) {
                        e.message?.let { Log.e("FCMTokenUtil", it) }
                        Thread.sleep(2000)
                    } finally {
                        connection?.disconnect()
                    }
                }

                var isAlreadySubscribed = false
                try {
                    // If "rel" or "topics" is missing, getJSONObject throws and the catch skips
                    // all unsubscribing but still reaches the subscribe step.
                    val topics = jsonRes.getJSONObject("rel").getJSONObject("topics")
                    val iterator = topics.keys()
                    while (iterator.hasNext()) {
                        val topic = iterator.next()
                        // Only the topic equal to a non-empty user ID is kept; e.g. with topics
                        // {"42","17"} and myID "42", only "17" is unsubscribed and no new
                        // subscription is made.
                        if (topic == myID && myID.isNotEmpty()) {
                            Log.e("FCMTokenUtil", "We are already subscribed to $topic not resubscribing")
                            isAlreadySubscribed = true
                            continue
                        }
                        // Reset before each call so the wait loop below blocks until this topic's
                        // listener runs, not an earlier one.
                        completed = false
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener {
                            if (it.isSuccessful) {
                                Log.e("FCMTokenUtil", "Unsubscribed from topic $topic")
                            } else {
                                Log.e("FCMTokenUtil", "Failed to unsubscribe from topic $topic")
                            }
                            completed = true
                        }
                        while (!completed)
                            Thread.sleep(100)
                    }
                    Log.e("FCMTokenUtil", "Successfully unsubscribed from all unneeded topics")
                } catch (e: Exception) {
                    Log.e("FCMTokenUtil", "Subscribed topic list seems to be empty")
                }
                if (myID.isNotEmpty() && !isAlreadySubscribed) {
                    completed = false
                    FirebaseMessaging.getInstance().subscribeToTopic(myID).addOnCompleteListener {
                        if (it.isSuccessful) {
                            Log.e("FCMTokenUtil", "Subscribed to topic $myID")
                        } else {
                            Log.e("FCMTokenUtil", "Failed to subscribe to topic $myID")
                        }
                        completed = true
                    }
                    while (!completed)
                        Thread.sleep(100)
                }
            }
            try {
                currTask?.start()
            } catch (_: Exception) {}
        }
    }
}
