/*
 * Holds one preloaded ad of each full-screen type plus the activity they can be shown over,
 * tracked through the application's own lifecycle callbacks. Each show method takes its ad out of
 * the field before showing and starts the next load at once, so an ad is shown at most once and a
 * call made before a load completes returns false. The app-open ad is shown at launch through
 * flutterInitializationComplete and on a return to the foreground through onActivityStarted. Both
 * paths are gated by flags in sc_prefs. The rewarded outcome and the permission to draw Flutter's
 * first frame go back through MainActivity.
 */
package com.welroria.stopcar

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Keeps the ad flags that Flutter sets, and the full-screen ads: interstitial, rewarded and the
 * app-open ad shown at launch and when the app comes back to the foreground. Each ad is shown over
 * the current activity, and the next one is loaded once it is shown.
 */
class SCApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Assigned in onCreate; as a lateinit, reading it before then throws.
     */
    lateinit var sharedPrefs: SharedPreferences

    /**
     * The last activity started or resumed; cleared only when that same activity is destroyed, and
     * every show returns false while it is null.
     */
    private var currentActivity: Activity? = null
    /**
     * Activities started but not yet stopped; it drops to 0 only when the app has no visible
     * activity.
     */
    private var startedActivities = 0
    /**
     * Set when the count first reaches 0 and never cleared in this class, so every later return to
     * the foreground passes this check.
     */
    private var wentToBackground = false
    private var interstitialAd: InterstitialAd? = null
    private var rewardedAd: RewardedAd? = null
    private var appOpenAd: AppOpenAd? = null
    /**
     * True from the moment an app-open ad is shown until it is dismissed, so a foreground return
     * during the ad does not start a second one.
     */
    private var showingAppOpenAd = false

    override fun onCreate() {
        super.onCreate()
        // Set first, so code reaching the application through instance finds it before the ads
        // start loading.
        instance = this
        sharedPrefs = getSharedPreferences("sc_prefs", MODE_PRIVATE)
        registerActivityLifecycleCallbacks(this)

        // All three loads start at launch, so an ad may be ready by the first show call; until
        // then each show answers false.
        loadInterAd()
        loadRewardedAd()
        loadAppOpenAd()
    }

    /**
     * Defaults to false when has_premium was never written.
     */
    private fun premium() = sharedPrefs.getBoolean("has_premium", false)

    /**
     * On failure the field keeps its old value (null after a show), and no new load is scheduled
     * here.
     */
    private fun loadInterAd() {
        InterstitialAd.load(this, AppConst.AD_UNIT_INTERSTITIAL, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("SCApplication", "Interstitial ad load error: ${adError.message}")
            }
        })
    }

    /**
     * Each successful load replaces whatever ad rewardedAd held.
     */
    fun loadRewardedAd() {
        RewardedAd.load(this, AppConst.AD_UNIT_DISABLE_FOR_DAY, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                rewardedAd = ad
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("SCApplication", "Rewarded ad load error: ${adError.message}")
            }
        })
    }

    private fun loadAppOpenAd() {
        AppOpenAd.load(this, AppConst.AD_UNIT_LAUNCH, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                appOpenAd = ad
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e("SCApplication", "App open ad load error: ${adError.message}")
            }
        })
    }

    /**
     * Returns false without side effects when no ad is loaded or no activity is current, telling
     * the caller that nothing was shown.
     */
    fun showInterAd(): Boolean {
        val ad = interstitialAd ?: return false
        val activity = currentActivity ?: return false
        // Cleared before showing, so a second call during the ad returns false instead of showing
        // the same ad again.
        interstitialAd = null
        ad.show(activity)
        // The next ad starts loading while this one is still on screen.
        loadInterAd()
        return true
    }

    /** Flutter gets rewardedResult 1 once the ad closes with the reward earned, else 0. */
    fun showRewardedAd(): Boolean {
        val ad = rewardedAd ?: return false
        val activity = currentActivity ?: return false
        rewardedAd = null
        // The reward listener sets this; the dismissal callback reads it when the ad closes.
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // An ad closed with the reward earned sends 1 and one closed early sends 0, so one
                // of each gives [1, 0] on the Flutter side.
                MainActivity.sendRewardedResultToFlutter(if (earned) 1 else 0)
            }
        }
        ad.show(activity) { earned = true }
        loadRewardedAd()
        return true
    }

    /** Shows the app-open ad when one is loaded; then runs once it closes. */
    private fun showAppOpenAd(then: () -> Unit): Boolean {
        // When this returns false, then is not run, so the caller must continue on its own, as
        // flutterInitializationComplete does.
        val ad = appOpenAd ?: return false
        val activity = currentActivity ?: return false
        appOpenAd = null
        showingAppOpenAd = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                showingAppOpenAd = false
                then()
            }
        }
        ad.show(activity)
        loadAppOpenAd()
        return true
    }

    /** The launch ad, when enabled and the user is neither premium nor logged out; then the first frame. */
    fun flutterInitializationComplete(logoutEnable: Boolean) {
        // A lambda, so the current activity is looked up when it runs, possibly after the ad
        // closes; nothing happens if that activity is not a MainActivity.
        val allowDrawing = { (currentActivity as? MainActivity)?.allowDrawingFirstFrameInFlutter() }
        // showAppOpenAd is tried only after every flag check passes. If it returns false, drawing
        // is allowed below at once. For example, with the launch ad enabled, no premium and
        // logoutEnable false but no ad loaded yet, the frame is drawn immediately.
        if (sharedPrefs.getBoolean("launch_ad_enable", false) && !premium() && !logoutEnable && showAppOpenAd { allowDrawing() }) {
            return
        }
        allowDrawing()
    }

    override fun onActivityStarted(activity: Activity) {
        // Set before the check so a resume ad has an activity to show over. The check increments
        // startedActivities in its first operand, which is always evaluated, so the count stays
        // right whatever the flags are.
        currentActivity = activity
        // Back in the foreground after every activity had stopped.
        if (startedActivities++ == 0 && wentToBackground && !showingAppOpenAd
            && sharedPrefs.getBoolean("resume_ad_enable", false) && !premium()) {
            // Nothing waits on a resume ad, so its continuation is empty.
            showAppOpenAd {}
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // With two activities started, stopping one leaves 1, and stopping the other reaches 0 and
        // marks the app as backgrounded.
        if (--startedActivities == 0) wentToBackground = true
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying an older activity leaves the current one in place.
        if (currentActivity == activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    companion object {
        /**
         * Null until onCreate runs.
         */
        var instance: SCApplication? = null
    }
}
