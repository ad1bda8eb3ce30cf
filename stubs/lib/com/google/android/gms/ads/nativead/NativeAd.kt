// Stand-in for Google Mobile Ads' native ads (see com.google.android.gms.ads.AdNetwork).
package com.google.android.gms.ads.nativead

class NativeAd(val headline: String?, val body: String?, val callToAction: String?) {
    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
