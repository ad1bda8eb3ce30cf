// Stand-in for Google Mobile Ads, an ad network that is not rebuilt here. Loads answer on the main
// looper with a plain ad; only a test's own call (AdNetwork.loadError) makes them fail.
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem

/** The network's side: how loads end, and the full-screen ad on screen, which the user closes. */
object AdNetwork {
    /** While set, every load fails with it. */
    var loadError: LoadAdError? = null
    var showing: FullScreenAd? = null
    /** Native ads handed out, in order. */
    val nativeAds = mutableListOf<NativeAd>()

    internal fun <T> answer(ad: () -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        Handler(Looper.getMainLooper()).post { loadError?.let(failed) ?: loaded(ad()) }
    }
}

class LoadAdError(val code: Int, val message: String)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val SMART_BANNER = AdSize(-1, -2)
    }
}

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdOpened() {}
}

class AdView(context: Context) : FrameLayout(context) {
    private var adSize: AdSize? = null
    var adUnitId: String? = null
        private set
    private var adListener: AdListener? = null

    fun setAdSize(size: AdSize) { adSize = size }

    fun setAdUnitId(id: String) { adUnitId = id }

    fun setAdListener(listener: AdListener) { adListener = listener }

    /**
     * Ad size and ad unit ID go unchecked and unused, whereas Google Mobile Ads throws
     * IllegalStateException if either is unset before loadAd.
     */
    fun loadAd(request: AdRequest) = AdNetwork.answer({ "Ad" }, { text ->
        removeAllViews()
        addView(TextView(context).also { it.text = text })
        adListener?.onAdLoaded()
    }, { adListener?.onAdFailedToLoad(it) })

    /** Removes the ad shown; a load still under way no longer reports. */
    fun destroy() {
        adListener = null
        removeAllViews()
    }
}

class AdLoader private constructor(private val builder: Builder) {
    /**
     * Every native ad has headline "Ad" and call to action "Open", and its body is the ad unit ID.
     */
    fun loadAd(request: AdRequest) = AdNetwork.answer({ NativeAd("Ad", builder.adUnitId, "Open").also { AdNetwork.nativeAds += it } },
        { builder.nativeAdListener?.onNativeAdLoaded(it) }, { builder.adListener?.onAdFailedToLoad(it) })

    class Builder(context: Context, val adUnitId: String) {
        internal var adListener: AdListener? = null
        internal var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }

        fun build() = AdLoader(this)
    }
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** Interstitial, rewarded and app-open ads: shown over an activity until the user closes them. */
abstract class FullScreenAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    internal var rewardListener: OnUserEarnedRewardListener? = null

    fun show(activity: Activity) {
        // No activity opens; the ad stays shown until a test calls close, whereas the SDK opens
        // its own full-screen activity.
        AdNetwork.showing = this
        fullScreenContentCallback?.onAdShowedFullScreenContent()
    }

    /** The user closes the ad, having watched it to the end or not. */
    fun close(watched: Boolean) {
        if (watched) rewardListener?.onUserEarnedReward(RewardItem(1, "reward"))
        AdNetwork.showing = null
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        internal fun <T : FullScreenAd> load(ad: () -> T, callback: AdLoadCallback<T>) =
            AdNetwork.answer(ad, { callback.onAdLoaded(it) }, { callback.onAdFailedToLoad(it) })
    }
}
