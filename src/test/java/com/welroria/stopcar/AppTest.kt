/*
 * Base class for the Robolectric tests. launch builds MainActivity through its full lifecycle, and
 * call then talks to it as Dart would: it encodes a method call with the JSON codec and sends it
 * on nativeMethods through the engine's DartExecutor. Replies, and the app's own calls toward
 * Dart, are read back as JSON. The PlayStore and AdNetwork hosts and the MainActivity statics are
 * reset before every test, and the app server runs once per test class.
 */
package com.welroria.stopcar

import android.content.Intent
import android.os.Looper
import com.android.billingclient.api.PlayStore
import com.google.android.gms.ads.AdNetwork
import com.welroria.stopcar.server.AppServer
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does, with the app's server replacement up, and plays the Dart side of
 * the "nativeMethods" channel.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    /**
     * Throws if launch has not been called, since controller is lateinit.
     */
    val activity: MainActivity get() = controller.get()
    val dart: DartExecutor get() = activity.flutterEngine!!.dartExecutor

    /** A reply from the app: answered, and its JSON envelope (null: not implemented). */
    class Reply {
        /**
         * Stays false until the app replies; a reply the looper never ran shows as unanswered.
         */
        var answered = false
        var envelope: String? = null
        /**
         * A success envelope is a one-element JSON array, so element 0 is the result and JSON null
         * becomes Kotlin null; for example "[true]" gives true. It throws when envelope is null.
         */
        val value: Any? get() = JSONArray(envelope!!).get(0).takeIf { it != JSONObject.NULL }
    }

    fun launch(intent: Intent? = null): MainActivity {
        // setup drives the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    fun call(method: String, vararg args: Any?): Reply {
        val reply = Reply()
        // Arguments always travel as one JSON array; call("timePicker", 7, 45) sends [7,45].
        val message = JSONMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, JSONArray(args.toList())))
        // The reply callback may run only after posted work, which the idle below lets happen.
        dart.sendFromDart("nativeMethods", message) {
            reply.answered = true
            reply.envelope = it?.let { Charsets.UTF_8.decode(it).toString() }
        }
        idle()
        return reply
    }

    /** The app's method calls on the Dart side, in order. */
    fun sentToDart(): List<JSONObject> = dart.messagesToDart.map { JSONObject(Charsets.UTF_8.decode(it.second!!.duplicate()).toString()) }

    /** Arguments of the app's calls of the method on the Dart side, in order. */
    fun received(method: String): List<Any?> = sentToDart().filter { it.getString("method") == method }.map { it.opt("args") }

    /**
     * Runs every task due now on the main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the looper clock forward, running delayed tasks such as a 60000 ms retry.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    fun waitFor(condition: () -> Boolean) {
        // Real wall-clock time, because the awaited work runs on other threads; the loop gives up
        // after 10 seconds.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            idle()
            // Gives the background threads time to post before the next check.
            Thread.sleep(20)
        }
    }

    @Before
    fun resetHosts() {
        // These objects are static and outlive each test, so every test starts from these values,
        // including "ru" as the locale.
        PlayStore.reset()
        AdNetwork.loadError = null
        AdNetwork.showing = null
        AdNetwork.nativeAds.clear()
        MainActivity.viewingDialogueWith = -1
        MainActivity.currentLocale = "ru"
    }

    @After
    fun finish() {
        // Only tests that called launch have anything to tear down.
        if (::controller.isInitialized) {
            // Waits for any FCMTokenUtil task still running, so it does not spill into the next
            // test or hit a stopped server.
            waitFor { FCMTokenUtil.currTask?.isAlive != true }
            // Skips teardown when the test already destroyed the activity.
            if (!activity.isDestroyed) controller.pause().stop().destroy()
        }
    }

    companion object {
        /**
         * One server for the whole test class; PushTest stops and restarts it inside a test.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() = AppServer.start()

        @AfterClass
        @JvmStatic
        fun stopServer() = AppServer.stop()
    }
}
