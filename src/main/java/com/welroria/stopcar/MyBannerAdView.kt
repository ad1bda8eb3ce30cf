package com.welroria.stopcar

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.flutter.plugin.platform.PlatformView

/**
 * Flutter platform view holding one banner. It starts loading an ad on creation and retries failed
 * loads a limited number of times.
 */
class MyBannerAdView(
    context: Context,
    id: Int,
    creationParams: Map<String?, Any?>?
) : PlatformView {
    val TAG = "MyBannerAdView"

    private val handler = Handler()

    private val bannerAdView: AdView = AdView(context)
    override fun getView(): View {
        return bannerAdView
    }

    override fun dispose() {
        handler.removeCallbacksAndMessages(null)
        bannerAdView.destroy()
    }

    /**
     * Counts consecutive load failures. It goes back to 0 on every successful load.
     */
    private var failedTries = 0

    fun requestAd() {
        val adRequest = AdRequest.Builder().build()
        bannerAdView.loadAd(adRequest)
    }

    init {
        bannerAdView.setAdSize(AdSize.SMART_BANNER)
        bannerAdView.setAdUnitId(AppConst.AD_UNIT_BANNER)
        // Stays transparent until an ad loads (onAdLoaded turns it white), so an empty slot shows
        // nothing.
        bannerAdView.setBackgroundColor(Color.TRANSPARENT)


        bannerAdView.setAdListener(object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                failedTries++
                if (failedTries < 5) {
                    Log.e(TAG, "Banner ad view ${id} ad load error, retrying in 1 minute: ${adError.message}")

                    handler.postDelayed({
                        requestAd()
                    }, 60000)
                } else {
                    Log.e(TAG, "Banner ad view ${id} ad load error: ${adError.message}")

                }
            }

            override fun onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.w(TAG, "Banner ad view ${id} ad loaded.")
                // A later failure run, e.g. on refresh, gets the full retry budget again.
                failedTries = 0;
                bannerAdView.setBackgroundColor(Color.WHITE)
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        })
        // Runs after the listener is set, so the first result reaches it.
        requestAd()
    }
}
