/*
 * Covers the nativeMethods methods that reach Android system features. These are the launch
 * intent, the time picker, notification and storage permissions, the files written by
 * reloginNotifications, stored statics, and intents to system screens. Permission flows are
 * answered by hand, either by feeding an activity result or by calling onRequestPermissionsResult.
 * The test then checks the reply that the pending call received. Request codes 983, 984 and 985
 * belong to the battery exemption screen, the notification permission and the storage permission.
 */
package com.welroria.stopcar

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class ChannelTest : AppTest() {
    /**
     * Marks this package as exempt from battery optimizations, the state the battery step checks.
     */
    private fun ignoreBatteryOptimizations() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java))
        .setIgnoringBatteryOptimizations("com.welroria.stopcar", true)

    @Test
    @Config(qualifiers = "xxxhdpi")
    fun startCapsDensityAndFontScale() {
        // xxxhdpi is 640 dpi, and the font scale starts at 1.5, so the asserts show the app
        // lowering them to 480 and 1.0.
        RuntimeEnvironment.setFontScale(1.5f)
        launch()
        assertEquals(480, activity.resources.configuration.densityDpi)
        assertEquals(1.0f, activity.resources.configuration.fontScale)
    }

    @Test
    fun launchScreenIsAnsweredOnce() {
        launch(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("launch", "rides"))
        // A launch extra allows the first frame once, without any flutterInitialized call.
        assertEquals(1, received("allowDrawingFirstFrame").size)
        assertEquals("rides", call("whichIntent").value)
        // The launch target is answered once; the next query falls back to "main".
        assertEquals("main", call("whichIntent").value)

        controller.newIntent(Intent().putExtra("launch", "messages"))
        idle()
        // A new intent naming a screen allows drawing again.
        assertEquals(2, received("allowDrawingFirstFrame").size)
        controller.newIntent(Intent().putExtra("launch", "main"))
        idle()
        // A new intent naming "main" does not allow drawing another time.
        assertEquals(2, received("allowDrawingFirstFrame").size)
        assertEquals("main", call("whichIntent").value)
    }

    @Test
    fun timePickerRepliesTimeOrNullWhenCancelled() {
        launch()
        // The reply stays pending until the dialog closes.
        val picked = call("timePicker", 7, 45)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        assertTrue(shadowOf(dialog).is24HourView)
        // Confirming without changes returns the initial hour and minute.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("[7,45]", picked.value.toString())

        val cancelled = call("timePicker", 8, 0)
        ShadowDialog.getLatestDialog().cancel()
        idle()
        // A cancelled picker still answers, with null as its value.
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
    }

    @Test
    fun notificationPermissionsAskBatteryThenNotifications() {
        launch()
        assertEquals(false, call("hasBothNotificationPermissions").value)
        val reply = call("requestBothNotificationPermissions")
        // The battery exemption screen is asked first, as an activity for result.
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(983, asked.requestCode)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.action)

        // The exemption is set before the OK result arrives, so the state and the result agree.
        ignoreBatteryOptimizations()
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // Only then is notification permission requested.
        assertEquals(984, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(984, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        // Both are granted, so the pending reply becomes true.
        assertEquals(true, reply.value)

        assertEquals(true, call("hasBothNotificationPermissions").value)
        // When both are already held, the request answers true at once.
        assertEquals(true, call("requestBothNotificationPermissions").value)
    }

    @Test
    fun refusedBatteryExemptionAnswersFalse() {
        launch()
        val reply = call("requestBothNotificationPermissions")
        // A cancelled exemption screen ends the request with false.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(false, reply.value)
    }

    @Test
    fun refusedNotificationsShowLocalizedDialogWithSettings() {
        // Exempt before launch, so the request goes straight to notification permission.
        ignoreBatteryOptimizations()
        launch()
        // The dialog strings then come from the English table.
        call("setCurrentLocale", "en")
        val reply = call("requestBothNotificationPermissions")
        assertEquals(984, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(984, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("StopStopCar", shadowOf(dialog).title)
        // The message is looked up in AppTranslations by key for the current locale.
        assertEquals(AppTranslations.keys["en"]!!["alert_notif_permission_required"], shadowOf(dialog).message)
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Choosing Settings still answers false, then opens this app's details screen.
        assertEquals(false, reply.value)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.welroria.stopcar", settings.dataString)
    }

    @Test
    fun storagePermissionGrantedRepliesOne() {
        launch()
        assertEquals(false, call("hasStoragePermission").value)
        val granted = call("requestStoragePermission")
        assertEquals(985, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(985, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        // Both permissions granted gives 1.
        assertEquals(1, granted.value)
        assertEquals(true, call("hasStoragePermission").value)
    }

    @Test
    fun storagePermissionRefusedShowsDialogAndRepliesZero() {
        launch()
        val refused = call("requestStoragePermission")
        // One of the two denied counts as refused.
        activity.onRequestPermissionsResult(985, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The Russian text appears because "ru" is the locale set before each test.
        assertEquals(AppTranslations.keys["ru"]!!["alert_storage_permission_required"], shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Dismissing the dialog with the negative button answers 0.
        assertEquals(0, refused.value)
    }

    @Test
    fun reloginStoresUserAndTokenAndAnswersFalseWhenUnchanged() {
        launch()
        // The first relogin writes both files and answers true.
        assertEquals(true, call("reloginNotifications", "Abc", "token1").value)
        assertEquals("Abc", File(activity.filesDir, "userid").readText())
        assertEquals("token1", File(activity.filesDir, "at").readText())
        // A user id that differs only in case, with the same token, counts as unchanged and
        // answers false.
        assertEquals(false, call("reloginNotifications", "aBC", "token1").value)
        // A new token answers true whatever the user id.
        assertEquals(true, call("reloginNotifications", "aBC", "token2").value)
    }

    @Test
    fun dialogueAndLocaleAreStored() {
        launch()
        assertEquals(0, call("setViewingDialogueWithId", 12).value)
        assertEquals(12, MainActivity.viewingDialogueWith)
        assertEquals(0, call("setCurrentLocale", "en").value)
        assertEquals("en", MainActivity.currentLocale)
        // A null locale falls back to "ru".
        call("setCurrentLocale", null)
        assertEquals("ru", MainActivity.currentLocale)
    }

    @Test
    fun downloadsDirectoryAndSystemScreens() {
        launch()
        // The answer is the app-specific external downloads directory.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path, call("getDownloadsDirectory").value)

        assertEquals(true, call("supportIntent").value)
        // The support intent is aimed at one messenger package.
        assertEquals("org.telegram.messenger", shadowOf(activity).nextStartedActivity.`package`)
        call("gpsSettingsIntent")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(1, call("notificationSettings").value)
        // The notification settings intent carries this package in the APP_PACKAGE extra.
        assertEquals("com.welroria.stopcar", shadowOf(activity).nextStartedActivity.getStringExtra("android.provider.extra.APP_PACKAGE"))
        assertEquals(1, call("openSubscriptionInfo").value)
        // The subscription page URL ends with this package's query.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("subscriptions?package=com.welroria.stopcar"))

        // startActivity now throws when no activity matches, so the same calls fail and answer
        // false and 0.
        shadowOf(activity.application).checkActivities(true)
        assertEquals(false, call("supportIntent").value)
        assertEquals(0, call("openSubscriptionInfo").value)
    }

    @Test
    fun packageJobsAndUnknownMethod() {
        launch()
        assertEquals("com.welroria.stopcar", call("getPackageName").value)
        assertEquals("1.0.0", call("getPackageVersion").value)
        val unknown = call("noSuchMethod")
        assertTrue(unknown.answered)
        // An unknown method is answered with no envelope, Flutter's not-implemented reply.
        assertNull(unknown.envelope)
    }
}
