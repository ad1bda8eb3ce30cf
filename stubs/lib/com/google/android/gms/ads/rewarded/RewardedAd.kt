// Stand-in for Google Mobile Ads' rewarded ads (see com.google.android.gms.ads.AdNetwork).
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardItem(val amount: Int, val type: String)

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardedAd private constructor() : FullScreenAd() {
    /**
     * The reward comes only from a test's close(true): amount 1, type "reward".
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        rewardListener = listener
        show(activity)
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            load({ RewardedAd() }, callback)
    }
}
