/*
 * Checks the push socket against AppServer. At launch the app subscribes to the topic of the user
 * named in the userid file, and a publish on that topic comes back as updateUIPush.
 * reloginNotifications moves the subscription, or drops it when given empty arguments. A dropped
 * connection is dialled again five main-looper seconds later, unless the activity is gone. Each
 * step waits with waitFor, because these effects come after the calls that cause them.
 */
package com.welroria.stopcar

import com.welroria.stopcar.server.AppServer
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SocketTest : AppTest() {
    private fun launchAs(userId: String) {
        // Written before launch(), because the first subscription is expected to carry this ID.
        File(RuntimeEnvironment.getApplication().filesDir, "userid").writeText(userId)
        launch()
    }

    @Test
    fun pushOnUserTopicReachesFlutter() {
        launchAs("42")
        waitFor { AppServer.subscriptions == listOf("/user/42/push") }
        assertEquals(1, AppServer.publish("/user/42/push", "{\"ride\":1}"))
        waitFor { received("updateUIPush") == listOf("{\"ride\":1}") }
    }

    @Test
    fun reloginMovesTheTopicAndLogoutLeavesNone() {
        launchAs("42")
        waitFor { AppServer.subscriptions == listOf("/user/42/push") }
        call("reloginNotifications", "43", "at")
        waitFor { AppServer.subscriptions == listOf("/user/43/push") }
        assertEquals(0, AppServer.publish("/user/42/push", "old"))
        AppServer.publish("/user/43/push", "new")
        waitFor { received("updateUIPush") == listOf("new") }

        call("reloginNotifications", "", "")
        waitFor { AppServer.subscriptions.isEmpty() }
    }

    @Test
    fun droppedConnectionIsMadeAgainAfterFiveSecondsWhileTheActivityLives() {
        launchAs("42")
        waitFor { AppServer.subscriptions == listOf("/user/42/push") }
        val connects = AppServer.connects.get()
        AppServer.dropConnections()
        // Waits until the reconnect is queued on the main looper, so the idleFor steps below count
        // from there: 4000 ms brings no connect, and 1000 ms more makes the five seconds.
        waitFor { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO }
        idleFor(4000)
        assertEquals(connects, AppServer.connects.get())
        idleFor(1000)
        waitFor { AppServer.subscriptions == listOf("/user/42/push") }
        assertEquals(connects + 1, AppServer.connects.get())

        AppServer.dropConnections()
        waitFor { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime > Duration.ZERO }
        // The activity is destroyed while the reconnect is queued, so after five more seconds the
        // count must still be connects + 1.
        controller.pause().stop().destroy()
        idleFor(5000)
        Thread.sleep(1000)
        assertEquals(connects + 1, AppServer.connects.get())
    }
}
