/*
 * Shows a native ad inside a Flutter platform view. The layout is inflated once, and init builds
 * an AdLoader and requests an ad at once. A failed load is retried on the handler, up to a limit.
 * A loaded ad is bound to the template view and kept so that dispose can destroy it. A disposed
 * flag stops a late result from being shown.
 */
package com.welroria.stopcar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.platform.PlatformView

class MyNativeAdView(
    context: Context,
    id: Int,
    creationParams: Map<String?, Any?>?
) : PlatformView {
    val TAG = "MyNativeAdView"

    private val handler = Handler()

    private val adLoader: AdLoader

    private val nativeAdView: View = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
    override fun getView(): View {
        return nativeAdView
    }

    private var nativeAd: NativeAd? = null
    /**
     * Set by dispose and read in forNativeAd, because the loader can still deliver an ad after the
     * view is gone.
     */
    private var disposed = false

    override fun dispose() {
        disposed = true
        // Drops any pending retry so that requestAd is not run on a disposed view.
        handler.removeCallbacksAndMessages(null)
        nativeAd?.destroy()
    }

    private var failedTries = 0

    init {
        nativeAdView.setBackgroundColor(Color.TRANSPARENT);

        adLoader = AdLoader.Builder(context, AppConst.AD_UNIT_NATIVE)
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // The first four failures each schedule a retry 60000 ms (one minute) later.
                    // The fifth failure in a row only logs, so one run makes at most five
                    // attempts.
                    failedTries++
                    if (failedTries < 5) {
                        Log.e(TAG, "Native ad view ${id} ad load error, retrying in 1 minute: ${adError.message}")
                        handler.postDelayed({
                            requestAd()
                        }, 60000)
                    } else {
                        Log.e(TAG, "Native ad view ${id} ad load error: ${adError.message}")
                    }
                }
            })
            .forNativeAd { nativeAd ->
                if (disposed) {
                    // An ad that arrives after dispose is destroyed at once rather than shown.
                    nativeAd.destroy()
                    return@forNativeAd
                }
                this.nativeAd = nativeAd
                Log.w(TAG, "Native ad view ${id} ad loaded.")
                // Resets the retry budget, so a later failure starts counting from zero again.
                failedTries = 0;
                // The background stays transparent until there is content to show.
                nativeAdView.setBackgroundColor(Color.WHITE)

                val styles = NativeTemplateStyle.Builder()
                    .withMainBackgroundColor(ColorDrawable(Color.WHITE))
                    .build()
                
                val template = nativeAdView.findViewById<View>(R.id.my_template) as TemplateView
                
                template.setStyles(styles)
                template.setNativeAd(nativeAd)
            }
            .build()

        // Called last in init because requestAd reads adLoader, which is only assigned just above.
        requestAd()
    }

    fun requestAd() {
        val adRequest = AdRequest.Builder().build()
        adLoader.loadAd(adRequest)
    }
}
