// Stand-in for Google Mobile Ads' native ads (see com.google.android.gms.ads.AdNetwork).
package com.google.android.gms.ads.nativead

class NativeAd(val headline: String?, val body: String?, val callToAction: String?) {
    /** False once the app has released the ad. */
    var live = true
        private set

    /**
     * Only clears live; nothing is released.
     */
    fun destroy() { live = false }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
