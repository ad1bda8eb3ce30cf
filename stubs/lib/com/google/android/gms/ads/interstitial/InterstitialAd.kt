// Stand-in for Google Mobile Ads' interstitial ads (see com.google.android.gms.ads.AdNetwork).
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()

class InterstitialAd private constructor() : FullScreenAd() {
    companion object {
        /**
         * Context, ad unit ID and request are all ignored.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            load({ InterstitialAd() }, callback)
    }
}
