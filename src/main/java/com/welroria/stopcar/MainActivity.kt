/*
 * Hosts the Flutter UI and acts as its native bridge: a JSON method channel sends calls from Dart
 * to permission requests, dialogs, ad switches kept in shared preferences, subscription billing
 * and login state stored in files. In onCreate the billing client connects, loads the "noads"
 * subscription details and sends the newest purchased subscription back to Dart through the
 * companion's send helpers. A STOMP websocket subscribes to a per-user push topic named from the
 * "userid" file, and it reconnects after it closes. Permission and purchase requests finish
 * asynchronously through the one onRequestResult callback, which each request branch installs and
 * which resets itself after replying. The companion's methodChannel and handler are shared statics
 * set in onCreate and configureFlutterEngine and cleared in onDestroy; any message to Dart is
 * posted on handler and dropped with a log when either is null.
 */
package com.welroria.stopcar

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodChannel
import io.reactivex.disposables.Disposable
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import org.json.JSONArray
import ua.naiksoftware.stomp.Stomp
import ua.naiksoftware.stomp.StompClient
import ua.naiksoftware.stomp.dto.LifecycleEvent

class MainActivity: FlutterActivity() {
    /**
     * Must match the channel name used on the Dart side; with JSONMethodCodec the arguments arrive
     * as a JSONArray.
     */
    private val CHANNEL = "nativeMethods"
    lateinit var powerManager: PowerManager
    /**
     * Callback for the request now waiting on an answer. Permission flows pass 1 for granted and 0
     * for refused; the purchase listener passes 0 for OK, -1 for cancelled and -2 for any other
     * error. The branches that install it reset it to a no-op after replying, and the no-op
     * default drops results that no call is waiting for.
     */
    private var onRequestResult: ((result: Int) -> Unit) = {}
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    private var billingClient: BillingClient? = null
    /**
     * Set only by a successful billing setup and cleared on disconnect; buyNoAds and
     * performQueryPurchases refuse to work while it is false.
     */
    private var billingConnected = false
    private var noadsSubscriptionDetails: ProductDetails? = null
    /**
     * Guard so that only one queryPurchasesAsync runs at a time; performQueryPurchases clears it
     * in its callback.
     */
    private var queryingPurchases = false

    /**
     * Receives the outcome of launchBillingFlow. Of the purchases in PURCHASED state (pending ones
     * are filtered out), it sends the one with the largest purchaseTime to Dart. For example,
     * purchases at times 100 (PURCHASED) and 200 (PENDING) send only the one at 100.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            val validPurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            var lastPurchase: Purchase? = null

            validPurchases.forEach {
                // Strict greater-than starting from 0L: on equal times the earlier list entry
                // wins, and a purchase with time 0 is never picked.
                if (it.purchaseTime > (lastPurchase?.purchaseTime ?: 0L)) {
                    lastPurchase = it
                }
            }

            lastPurchase?.let {
                // An empty product id is sent when the purchase lists no products.
                val productId = it.products.firstOrNull() ?: ""
                sendProcessPurchaseToFlutter(false, productId, it.purchaseToken, it.signature)
            }

            // Reports 0 even when nothing was in PURCHASED state, so a pending purchase still
            // counts as OK for the waiting buyNoAds call.
            onRequestResult(0)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            onRequestResult(-1)
        } else {
            onRequestResult(-2)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pins font scale to 1.0 and caps density at 480 dpi, so the system font size and larger
        // display densities do not enlarge the layout; a 560 dpi device is laid out as 480.
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val configuration = resources.configuration
        configuration.fontScale = 1.0f
        if (configuration.densityDpi > 480) {
            configuration.densityDpi = 480
        }
        resources.updateConfiguration(configuration, displayMetrics)

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread. It is stored in the companion so the static helpers can post method-channel
        // calls onto that thread.
        handler = Handler()

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // The billing library's builder needs enablePendingPurchases; the listener above receives
        // every purchase update.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        // The connection is asynchronous. Only an OK setup loads the product details and queries
        // owned purchases; a disconnect only clears the flag and does not reconnect here.
        billingClient?.startConnection(object: BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingConnected = true

                    val products = QueryProductDetailsParams.newBuilder().setProductList(listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("noads")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    )).build()

                    if (billingClient != null) {
                        billingClient!!.queryProductDetailsAsync(products) { result2, details ->
                            if (result2.responseCode == BillingClient.BillingResponseCode.OK) {
                                // The first returned details are kept for noadsTrialAvailable and
                                // buyNoAds, which wait on or check this field.
                                noadsSubscriptionDetails = details.first()
                            }
                        }
                    }

                    // Starts right after the details query is issued, without waiting for it, so a
                    // subscription the user already owns reaches Dart at startup.
                    performQueryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {
                billingConnected = false
            }
        })

        val context = this
        // Gets the FCM token asynchronously; on failure it returns silently and nothing is
        // resubscribed.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }

            val token = task.result
            FCMTokenUtil.resubscribe(context, token)
        })

        // Opens the websocket using whatever user id the "userid" file holds at startup.
        performConnect()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // The launching intent may name a screen through its "launch" extra.
        handleFlutterIntent(intent)
    }

    /**
     * Asks for owned subscriptions and reports the newest PURCHASED one to Dart, using the same
     * selection as purchasesUpdatedListener. A call made while a query is running returns at once,
     * and the flag is cleared in the callback whatever the response code.
     */
    fun performQueryPurchases() {
        if (queryingPurchases) {
            return
        }

        queryingPurchases = true

        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
        billingClient?.queryPurchasesAsync(params.build()) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val validPurchases = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                var lastPurchase: Purchase? = null

                validPurchases.forEach {
                    if (it.purchaseTime > (lastPurchase?.purchaseTime ?: 0L)) {
                        lastPurchase = it
                    }
                }

                lastPurchase?.let {
                    val productId = it.products.firstOrNull() ?: ""
                    // Reports with isStartupQuery false here as well, so Dart gets the same
                    // argument shape as from a live purchase.
                    sendProcessPurchaseToFlutter(false, productId, it.purchaseToken, it.signature)
                }
            }

            queryingPurchases = false
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent delivered to the running activity can change the target screen just as the
        // launching intent does.
        handleFlutterIntent(intent)
    }

    /**
     * Screen name that Dart reads once through "whichIntent", which resets it to "main".
     */
    private var shouldGoToScreenOnceInitialized = "main"

    /**
     * Intents without a "launch" extra leave the stored value alone; a null extra value becomes
     * "main". For any other screen, Dart is told at once that it may draw its first frame.
     */
    private fun handleFlutterIntent(intent: Intent) {
        if (intent.hasExtra("launch")) {
            val launch = intent.getStringExtra("launch") ?: "main"
            if (launch != "main") {
                allowDrawingFirstFrameInFlutter()
            }
            shouldGoToScreenOnceInitialized = launch
        }
    }

    /**
     * Posts to the main thread and calls Dart's allowDrawingFirstFrame; it only logs when the
     * handler or the channel is null.
     */
    fun allowDrawingFirstFrameInFlutter() {
        handler?.apply {
            post {
                methodChannel?.let {
                    Log.i("MainActivity", "Invoking allowDrawingFirstFrame")
                    it.invokeMethod("allowDrawingFirstFrame", "")
                } ?: run {
                    Log.e("MainActivity", "MethodChannel is null")
                }
            }
        } ?: run {
            Log.e("MainActivity", "Handler is null")
        }
    }

    /**
     * Two conditions must hold: exemption from battery optimisation, and POST_NOTIFICATIONS on API
     * 33 and above; below 33 the notification part counts as granted.
     */
    fun hasAllRequiredPermissions(): Boolean {
        val notificationPermissionOk = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33

        return powerManager.isIgnoringBatteryOptimizations(packageName) && notificationPermissionOk
    }

    /**
     * Starts at most one request per call, battery exemption first. It returns true when a request
     * was started, so the answer comes later through onRequestResult, and false when there was
     * nothing to ask. Request 983 leads on to 984 in onActivityResult.
     */
    fun requestAllRequiredPermissions(): Boolean {
        if (!hasAllRequiredPermissions()) {
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName))
                startActivityForResult(intent, 983)

            } else if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 984)
            } else {
                return false
            }

            return true
        }

        return false
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Registers the two ad platform-view types under the view-type ids that Dart uses to embed
        // them.
        flutterEngine.platformViewsController.registry.registerViewFactory("banner_ad_view", MyBannerAdViewFactory())
        flutterEngine.platformViewsController.registry.registerViewFactory("native_ad_view", MyNativeAdViewFactory())

        // Kept in the companion so the static send helpers and allowDrawingFirstFrameInFlutter can
        // call into Dart.
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL, JSONMethodCodec.INSTANCE)

        val activity = this

        // Dispatches on the method name. Most branches reply at once; timePicker, the permission
        // requests and a launched purchase reply later from a dialog listener or from
        // onRequestResult.
        methodChannel!!.setMethodCallHandler { call, result ->
            if (call.method == "timePicker") {
                // Arguments are [hour, minute]; the dialog below uses the 24-hour format.
                val hour = (call.arguments as JSONArray).getInt(0)
                val minute = (call.arguments as JSONArray).getInt(1)

                val timeListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                    val jArr = JSONArray()
                    jArr.put(hourOfDay)
                    jArr.put(minute)

                    // Replies with [hour, minute] as chosen; a cancelled dialog replies with null.
                    result.success(jArr)
                }

                val dialog = TimePickerDialog(activity, R.style.DialogTheme, timeListener, hour, minute, true)
                dialog.setOnCancelListener { result.success(null) }
                dialog.show()

            } else if (call.method == "hasBothNotificationPermissions") {
                result.success(activity.hasAllRequiredPermissions())

            } else if (call.method == "requestBothNotificationPermissions") {
                // Replies true only for code 1. A second reply to the same result makes Flutter
                // throw IllegalStateException, which is swallowed here.
                activity.onRequestResult = { it ->
                    try {
                        result.success(it > 0)
                    } catch (e: IllegalStateException) {
                    }
                    activity.onRequestResult = {}
                }

                // When nothing needed asking, it replies true at once.
                if (!activity.requestAllRequiredPermissions()) {
                    result.success(true)
                }

            } else if (call.method == "reloginNotifications") {
                // The previous user id and access token are stored as plain files in filesDir; a
                // missing file reads as an empty string.
                val oldUserID = if (File(activity.filesDir, "userid").exists()) File(activity.filesDir, "userid").readText(charset = Charsets.UTF_8) else ""
                val newUserID = (call.arguments as JSONArray).getString(0) ?: ""

                val oldAt = if (File(activity.filesDir, "at").exists()) File(activity.filesDir, "at").readText(charset = Charsets.UTF_8) else ""
                val newAt = (call.arguments as JSONArray).getString(1) ?: ""

                // The user id is compared case-insensitively and the token exactly. An unchanged
                // pair replies false and skips the reconnect.
                if (newUserID.equals(oldUserID, ignoreCase = true) && newAt.equals(oldAt)) {
                    result.success(false)

                } else {
                    // The new values are written before performConnect, because performConnect
                    // reads the user id back from this file. An empty id drops the push topic,
                    // which is the logout path.
                    File(activity.filesDir, "userid").bufferedWriter(charset = Charsets.UTF_8).use {
                        it.write(newUserID)
                    }
                    File(activity.filesDir, "at").bufferedWriter(charset = Charsets.UTF_8).use {
                        it.write(newAt)
                    }

                    // Passes the current FCM token to FCMTokenUtil.resubscribe again, now that the
                    // files hold the new identity.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            return@OnCompleteListener
                        }

                        val token = task.result
                        FCMTokenUtil.resubscribe(activity, token)
                    })

                    performConnect()
                    result.success(true)
                }

            } else if (call.method == "setViewingDialogueWithId") {
                // Kept in the companion; -1 is the default until Dart sets a dialogue.
                viewingDialogueWith = (call.arguments as JSONArray).getInt(0)

                Log.i("MainActivity", "Viewing dialogue with: $viewingDialogueWith")
                result.success(0)
            } else if (call.method == "setCurrentLocale") {
                // JSONArray.getString turns a JSON null into the text "null", so that text also
                // falls back to AppTranslations.fallback_locale.
                currentLocale = (call.arguments as JSONArray).getString(0) ?: AppTranslations.fallback_locale
                // This also catches a null sent from Dart, which arrives as the text "null".
                if (currentLocale == "null") {
                    currentLocale = AppTranslations.fallback_locale
                }

                Log.i("MainActivity", "Current locale set to: $currentLocale")
                result.success(0)

            } else if (call.method == "hasStoragePermission") {
                // True only when both read and write external-storage permissions are granted.
                result.success(
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            } else if (call.method == "requestStoragePermission") {
                // Replies the raw code: 1 for granted and 0 for refused, or 0 after the dialog in
                // onRequestPermissionsResult.
                activity.onRequestResult = {
                    try {
                        result.success(it)
                    } catch (e: IllegalStateException) {
                    }
                    activity.onRequestResult = {}
                }

                // Request code 985 is answered in onRequestPermissionsResult.
                activity.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 985)

            } else if (call.method == "getDownloadsDirectory") {
                // The app-specific downloads folder on external storage; the platform returns null
                // when that storage is not available.
                val downloadsDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

                result.success(downloadsDirectory)

            } else if (call.method == "supportIntent") {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/app_support"))
                    // Limits the intent to one app package. When that app is missing,
                    // startActivity throws and the call replies false.
                    intent.setPackage("org.telegram.messenger")
                    activity.startActivity(intent)

                    result.success(true)

                } catch (e: Exception) {
                    result.success(false)
                }

            } else if (call.method == "gpsSettingsIntent") {
                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

                result.success(true)

            } else if (call.method == "setLaunchAdEnable") {
                // When SCApplication.instance is null nothing is stored, yet the call still
                // replies true; the same holds for the next two switches.
                if (SCApplication.instance != null) {
                    val launchEnabled = (call.arguments as JSONArray).getBoolean(0)

                    SCApplication.instance!!.sharedPrefs.edit().putBoolean("launch_ad_enable", launchEnabled).apply()
                }

                result.success(true)
            } else if (call.method == "setResumeAdEnable") {
                if (SCApplication.instance != null) {
                    val resumeEnabled = (call.arguments as JSONArray).getBoolean(0)

                    SCApplication.instance!!.sharedPrefs.edit().putBoolean("resume_ad_enable", resumeEnabled).apply()
                }

                result.success(true)
            } else if (call.method == "setUserHasPremium") {
                if (SCApplication.instance != null) {
                    val hasPremium = (call.arguments as JSONArray).getBoolean(0)

                    SCApplication.instance!!.sharedPrefs.edit().putBoolean("has_premium", hasPremium).apply()
                }

                result.success(true)
            } else if (call.method == "showInterAd") {
                if (SCApplication.instance != null) {
                    // The premium flag written by setUserHasPremium blocks interstitials; rewarded
                    // ads below do not check it.
                    if (!SCApplication.instance!!.sharedPrefs.getBoolean("has_premium", false)) {
                        result.success(SCApplication.instance!!.showInterAd())
                    } else {
                        result.success(false)
                    }
                } else {
                    result.success(false)
                }
            } else if (call.method == "showRewardedAd") {
                if (SCApplication.instance != null) {
                    result.success(SCApplication.instance!!.showRewardedAd())
                } else {
                    result.success(false)
                }

            } else if (call.method == "forceLoadRewardedAd") {
                if (SCApplication.instance != null) {
                    SCApplication.instance!!.loadRewardedAd()

                    // Replies Unit when a load was started and false when there is no application
                    // instance.
                    result.success(Unit)
                } else {
                    result.success(false)
                }

            } else if (call.method == "flutterInitialized") {
                // The first argument is logoutEnable. Completion is passed on after 500 ms on the
                // main handler, but the reply goes back at once without waiting for it.
                val logoutEnable = (call.arguments as JSONArray).getBoolean(0)
                Log.e("MainActivity", "Calling flutterInitializationComplete delayed")
                handler?.apply {
                    postDelayed({
                        if (SCApplication.instance != null) {
                            SCApplication.instance!!.flutterInitializationComplete(logoutEnable)
                        }
                    }, 500)
                } ?: run {
                    Log.e("MainActivity", "Handler is null")
                }

                result.success(true)
            }
            else if (call.method == "notificationSettings") {
                val intent = Intent()
                // The action and extra strings match Settings.ACTION_APP_NOTIFICATION_SETTINGS and
                // Settings.EXTRA_APP_PACKAGE.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                activity.startActivity(intent)
                result.success(1)
            } else if (call.method == "logFirebaseEvent") {
                val eventName = (call.arguments as JSONArray).getString(0) ?: ""

                // An empty event name replies false; events are logged without parameters.
                if (eventName.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        Log.e("MainActivity", "Logging Firebase event $eventName")
                        firebaseAnalytics.logEvent(eventName, null)
                        result.success(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        result.success(false)
                    }
                }
            } else if (call.method == "whichIntent") {
                // Read and reset: a second call replies "main" until another intent sets a screen.
                val intent = shouldGoToScreenOnceInitialized
                shouldGoToScreenOnceInitialized = "main"
                result.success(intent)
            } else if (call.method == "noadsTrialAvailable") {
                // Wait up to 2 seconds for the product details to arrive
                var i = 0
                // With post-increment the check passes for i = 0 to 19, so at most 20 sleeps of
                // 100 ms run.
                while (noadsSubscriptionDetails == null && i++ < 20) {
                    Thread.sleep(100)
                }
                if (noadsSubscriptionDetails == null) {
                    result.success(false)
                } else {
                    var available = false
                    // return@forEach only ends the current lambda call, so the remaining offers
                    // are still visited; the answer stays true once either trial offer id is
                    // found.
                    noadsSubscriptionDetails!!.subscriptionOfferDetails!!.forEach {
                        if (it.offerId == "noads-trial" || it.offerId == "noads-trial-cheap") {
                            available = true
                            return@forEach
                        }
                    }
                    result.success(available)
                }
            } else if (call.method == "buyNoAds") {
                // Index 0 selects the "noads-trial" offer and index 1 "noads-trial-cheap"; any
                // other index finds no token and replies 4.
                val packageIndex = (call.arguments as JSONArray).getInt(0)

                // Immediate replies: 1 not connected, 2 no product details, 3 no offers, 4 no
                // matching offer, 5 launch failed. Otherwise the reply is deferred to
                // purchasesUpdatedListener, which passes 0, -1 or -2.
                if (!billingConnected) {
                    result.success(1)
                } else {
                    if (noadsSubscriptionDetails == null) {
                        result.success(2)
                    } else {
                        var offerToken = ""

                        val offerDetails = noadsSubscriptionDetails!!.subscriptionOfferDetails
                        if (offerDetails == null) {
                            result.success(3)
                        } else {
                            // If several offers match, the last one wins.
                            offerDetails.forEach {
                                if (it.offerId == "noads-trial" && packageIndex == 0) {
                                    offerToken = it.offerToken
                                } else if (it.offerId == "noads-trial-cheap" && packageIndex == 1) {
                                    offerToken = it.offerToken
                                }
                            }

                            if (offerToken.isEmpty()) {
                                result.success(4)
                            } else {
                                val productDetailsParamsList = listOf(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(noadsSubscriptionDetails!!)
                                        .setOfferToken(offerToken)
                                        .build()
                                )

                                val billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build()

                                var billingResult: BillingResult? = null
                                if (billingClient != null) {
                                    billingResult = billingClient!!.launchBillingFlow(activity, billingFlowParams)
                                }

                                if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                    result.success(5)
                                } else {
                                    // Installed only after the launch returned OK;
                                    // purchasesUpdatedListener calls it once the purchase screen
                                    // finishes.
                                    activity.onRequestResult = { it ->
                                        try {
                                            result.success(it)
                                        } catch (e: IllegalStateException) {
                                        }
                                        activity.onRequestResult = {}
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (call.method == "performQueryPurchases") {
                // Replies 0 when billing is not ready and 1 once a query has been asked for,
                // including when one is already running. The purchase itself reaches Dart through
                // processPurchase.
                if (billingClient == null || !billingConnected) {
                    result.success(0)
                } else {
                    performQueryPurchases()
                    result.success(1)
                }
            } else if (call.method == "openSubscriptionInfo") {
                try {
                    val packageName = activity.packageName
                    // Opens the store's subscription-management page for this package; any failure
                    // to start it replies 0.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")))
                    result.success(1)
                } catch (e: Exception) {
                    e.printStackTrace()
                    result.success(0)
                }
            } else if (call.method == "getPackageVersion") {
                // versionName can be null when the manifest sets none.
                result.success(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
            } else if (call.method == "getPackageName") {
                result.success(activity.packageName)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 983 is the battery-exemption screen. The actual state is checked again whatever
        // resultCode says: if the app is exempt but lacks notifications, it chains to request 984
        // so one Dart call covers both; if it is not exempt, 0 is reported without asking for
        // notifications.
        if (requestCode == 983) {
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                val notificationPermissionOk = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33

                if (!notificationPermissionOk) {
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 984)
                } else {
                    onRequestResult(1)
                }
            } else {
                onRequestResult(0)
            }
        }

        // Called for every request code, so other results still reach FlutterActivity.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 984 is the notification permission and 985 the storage permissions.
        if (requestCode == 984 || requestCode == 985) {
            var ok = grantResults.isNotEmpty()
            // An empty grantResults, as happens when the request is interrupted, counts as
            // refused.
            for (i in grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    ok = false
                    break
                }
            }

            if (ok) {
                onRequestResult(1)
            } else {
                val activity = this
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(Utils.localized("app_name", currentLocale, emptyMap()))
                if (requestCode == 984) {
                    builder.setMessage(Utils.localized("alert_notif_permission_required", currentLocale, emptyMap()))
                } else {
                    builder.setMessage(Utils.localized("alert_storage_permission_required", currentLocale, emptyMap()))
                }
                builder.setPositiveButton(Utils.localized("alert_permission_settings", currentLocale, emptyMap())) { dialogInterface, i ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(intent)

                    activity.onRequestResult(0)
                }
                builder.setNegativeButton(Utils.localized("alert_permission_cancel", currentLocale, emptyMap())) { dialogInterface, i ->
                    activity.onRequestResult(0)
                }
                builder.create().show()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Ends both STOMP subscriptions and the connection so no listener outlives the activity.
        if (lifeCycleSubscription != null && !lifeCycleSubscription!!.isDisposed) {
            lifeCycleSubscription?.dispose()
        }
        if (pushTopicSubscription != null && !pushTopicSubscription!!.isDisposed) {
            pushTopicSubscription?.dispose()
        }
        mStompClient?.disconnect()

        // The companion fields are static; clearing them makes the send helpers only log and stops
        // posted reconnects, until a new activity sets them again.
        methodChannel = null
        handler = null

        super.onDestroy()
    }

    /**
     * Builds an OkHttp client whose TLS context uses the platform's default trust manager (init
     * with a null KeyStore loads the system roots). It is used only when
     * AppConst.SERVER_CERTIFICATE_OVERRIDE is set, and any failure is rethrown as a
     * RuntimeException.
     */
    private fun getUnsafeOkHttpClient(): OkHttpClient {
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            // Takes the first trust manager and casts it to X509TrustManager; a failed cast ends
            // up in the RuntimeException below.
            val trustManager = trustManagerFactory.trustManagers[0] as X509TrustManager

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())

            val sslSocketFactory: SSLSocketFactory = sslContext.socketFactory

            val builder = OkHttpClient.Builder()
            builder.sslSocketFactory(sslSocketFactory, trustManager)

            return builder.build()

        } catch (e: java.lang.Exception) {
            throw java.lang.RuntimeException(e)
        }
    }

    /**
     * The client is created once and reused across reconnects; performConnect replaces the two
     * subscriptions each time.
     */
    private var mStompClient: StompClient? = null
    private var lifeCycleSubscription: Disposable? = null
    private var pushTopicSubscription: Disposable? = null

    /**
     * Called from onCreate, reloginNotifications and the CLOSED handler. The first call builds the
     * client with 8000 ms client and server heartbeats; each call then swaps both subscriptions
     * and connects if needed.
     */
    private fun performConnect() {
        if (mStompClient == null) {
            mStompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, AppConst.SERVER_WS_URL, null,
                if (AppConst.SERVER_CERTIFICATE_OVERRIDE) getUnsafeOkHttpClient() else null)
                .withClientHeartbeat(8000).withServerHeartbeat(8000)
        }

        // The old lifecycle subscription is disposed first so repeated calls do not stack
        // listeners, each of which would schedule its own reconnect on CLOSED.
        if (lifeCycleSubscription != null && !lifeCycleSubscription!!.isDisposed) {
            lifeCycleSubscription!!.dispose()
        }

        lifeCycleSubscription = mStompClient!!.lifecycle().subscribe { lifeCycleEvent ->
            when (lifeCycleEvent.type) {
                LifecycleEvent.Type.OPENED -> {
                    Log.i("NotifService", "Stomp connection opened")
                }

                LifecycleEvent.Type.ERROR -> {
                    Log.e("NotifService", "Stomp error", lifeCycleEvent.exception)
                }

                LifecycleEvent.Type.CLOSED -> {
                    // Retries every 5000 ms while the handler exists. After onDestroy the handler
                    // is null and a retry already posted is skipped, so reconnecting stops.
                    Log.e("NotifService", "Stomp connection closed, reconnecting in 5 sec")

                    handler?.apply {
                        postDelayed({
                            // The isDestroyed check also skips a retry whose handler outlived the
                            // activity.
                            if (!isDestroyed) performConnect()
                        }, 5000)
                    } ?: run {
                        Log.e("MainActivity", "Handler is null")
                    }
                }

                LifecycleEvent.Type.FAILED_SERVER_HEARTBEAT -> {
                    Log.e("NotifService", "Stomp connection server heartbeat failed")
                }
            }
        }

        Log.i("NotifService", "(Re)-subscribed to lifecycle topic")

        if (pushTopicSubscription != null && !pushTopicSubscription!!.isDisposed) {
            pushTopicSubscription!!.dispose()
        }

        // The topic path contains the user id exactly as stored in the file; an empty id means no
        // push subscription.
        val userID = readUserID()
        if (userID.isNotEmpty()) {
            // Each payload goes to Dart as updateUIPush; stream errors are only logged.
            pushTopicSubscription = mStompClient!!.topic("/user/$userID/push").subscribe({ stompMsg ->
                Log.i("NotifService", "Socket push notification: ${stompMsg.payload}")

                sendPushToFlutter(stompMsg.payload)
            }, { error ->
                Log.e("NotifService", error.message, error)
            })

            Log.i("NotifService", "(Re)-subscribed to push topic $userID")
        } else {
            pushTopicSubscription = null

            Log.i("NotifService", "Unsubscribed from push topic due to logout")
        }

        // When already connected, only the subscriptions are replaced, so a relogin reuses the
        // open socket.
        if (!mStompClient!!.isConnected) {
            mStompClient!!.connect()
        }
    }

    /**
     * Any read failure, including a missing file, yields an empty string, which performConnect
     * treats as logged out. The text is not trimmed.
     */
    private fun readUserID(): String {
        return try {
            File(filesDir, "userid").bufferedReader(charset = Charsets.UTF_8).use {
                it.readText()
            }
        } catch (e: Exception) {
            ""
        }
    }

    override fun onPause() {
        // Static flag that is false between onPause and onResume.
        MainActivity.isForeground = false

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        MainActivity.isForeground = true
    }

    /**
     * Process-wide state shared by every activity instance and by callers of the static helpers.
     */
    companion object {
        var methodChannel: MethodChannel? = null
        var handler: Handler? = null
        var viewingDialogueWith: Int = -1
        /**
         * Default locale until Dart calls setCurrentLocale; it localizes the permission-refusal
         * dialog texts.
         */
        var currentLocale: String = "ru"
        var isForeground: Boolean = false

        /**
         * All three helpers follow the same pattern: post to the main handler and invoke a Dart
         * method without waiting for its reply, or log and drop the message when handler or
         * channel is null.
         */
        fun sendPushToFlutter(pushMsg: String) {
            handler?.apply {
                post {
                    methodChannel?.let {
                        Log.i("NotifService", "Invoking updateUIPush")
                        it.invokeMethod("updateUIPush", pushMsg)
                    } ?: run {
                        Log.e("NotifService", "MethodChannel is null")
                    }
                }
            } ?: run {
                Log.e("NotifService", "Handler is null")
            }
        }

        fun sendRewardedResultToFlutter(result: Int) {
            handler?.apply {
                post {
                    methodChannel?.let {
                        Log.i("SCApplication", "Invoking rewardedResult")
                        it.invokeMethod("rewardedResult", result)
                    } ?: run {
                        Log.e("SCApplication", "MethodChannel is null")
                    }
                }
            } ?: run {
                Log.e("SCApplication", "Handler is null")
            }
        }

        fun sendProcessPurchaseToFlutter(isStartupQuery: Boolean, productId: String, token: String, signature: String) {
            handler?.apply {
                post {
                    methodChannel?.let {
                        Log.i("SCApplication", "Invoking processPurchase")
                        // Arguments go as a list of strings, so the boolean arrives as "true" or
                        // "false".
                        it.invokeMethod("processPurchase", listOf(isStartupQuery.toString(), productId, token, signature))
                    } ?: run {
                        Log.e("SCApplication", "MethodChannel is null")
                    }
                }
            } ?: run {
                Log.e("SCApplication", "Handler is null")
            }
        }
    }
}
