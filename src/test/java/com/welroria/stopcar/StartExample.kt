/*
 * Runs the app once with a launch extra of "rides" and prints each channel reply, or "not
 * implemented" when a call gets no envelope. It then logs in as user 42, publishes on that user's
 * topic and prints everything the app sent to Dart.
 */
package com.welroria.stopcar

import android.content.Intent
import com.welroria.stopcar.server.AppServer
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * The README's start, not a test: SCApplication and MainActivity launched under Robolectric with the
 * app's server replacement up, and a short Dart side that calls a few channel methods and prints the
 * replies and what the app sends back.
 */
class StartExample : AppTest() {
    @Test
    fun start() {
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("launch", "rides"))
        for (method in listOf("getPackageName", "getPackageVersion", "whichIntent", "whichIntent", "noadsTrialAvailable", "showInterAd", "noSuchMethod")) {
            // A null envelope is what a notImplemented reply gives.
            println("Dart -> $method: ${call(method).envelope ?: "not implemented"}")
        }
        println("Dart -> reloginNotifications: ${call("reloginNotifications", "42", "access-token").envelope}")
        waitFor { AppServer.subscriptions.isNotEmpty() }
        AppServer.publish("/user/42/push", "{\"hello\":\"socket\"}")
        waitFor { received("updateUIPush").isNotEmpty() }
        sentToDart().forEach { println("App -> Dart: $it") }
    }
}
