// Stand-in for Google Mobile Ads' app-open ads (see com.google.android.gms.ads.AdNetwork).
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd

class AppOpenAd private constructor() : FullScreenAd() {
    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        /**
         * Context, ad unit ID and request are ignored.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            load({ AppOpenAd() }, callback)
    }
}
