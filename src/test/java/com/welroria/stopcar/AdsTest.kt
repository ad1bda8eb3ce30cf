/*
 * Exercises the ad features through the paths Flutter uses. Banner and native ads are platform
 * views created by type name, and the full-screen ads are nativeMethods calls. The AdNetwork test
 * host sets load errors and records the ad on screen and the native ads it hands out; AppTest
 * resets it before each test. Retries are timed by advancing the main looper clock in 60000 ms
 * steps.
 */
package com.welroria.stopcar

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.google.android.gms.ads.AdNetwork
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdsTest : AppTest() {
    /**
     * Every view gets id 1 and null creation params; only the type string picks the factory.
     */
    private fun createPlatformView(type: String) = activity.flutterEngine!!.platformViewsController.createView(type, 1, null)

    /**
     * Idles after creating, so the load posted to the main looper finishes before the test
     * asserts.
     */
    private fun createView(type: String): View = createPlatformView(type).getView().also { idle() }

    /**
     * Fails with a cast error if the background is not a plain colour.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color

    @Test
    fun bannerViewLoadsItsUnitAndTurnsWhite() {
        launch()
        val banner = createView("banner_ad_view") as AdView
        assertEquals(AppConst.AD_UNIT_BANNER, banner.adUnitId)
        // White is the background a loaded ad ends with, so the later tests use it as the sign
        // that a load succeeded.
        assertEquals(Color.WHITE, background(banner))
    }

    @Test
    fun nativeViewFillsItsTemplate() {
        launch()
        val view = createView("native_ad_view")
        val template = view.findViewById<TemplateView>(R.id.my_template)!!
        assertEquals("Ad", template.headlineView.text.toString())
        // The test network puts the unit id into the body, so this shows the native unit was the
        // one requested.
        assertEquals(AppConst.AD_UNIT_NATIVE, template.bodyView.text.toString())
        assertEquals(Color.WHITE, background(template))
    }

    @Test
    fun failedLoadIsTriedAgainAfterAMinuteUpToFiveTimes() {
        launch()
        AdNetwork.loadError = LoadAdError(3, "no fill")
        val retried = createView("banner_ad_view")
        AdNetwork.loadError = null
        // One minute later the retry runs; the error is gone, so it loads.
        idleFor(60000)
        assertEquals(Color.WHITE, background(retried))

        AdNetwork.loadError = LoadAdError(3, "no fill")
        val givenUp = createView("native_ad_view")
        // The first load and four retries all fail, making five attempts; after the error is
        // cleared a minute passes and the view stays transparent, so no sixth attempt was made.
        repeat(4) { idleFor(60000) }
        AdNetwork.loadError = null
        idleFor(60000)
        assertEquals(Color.TRANSPARENT, background(givenUp))
    }

    @Test
    fun disposedViewsReleaseTheirAdsAndStopRetrying() {
        launch()
        val banner = createPlatformView("banner_ad_view").also { idle() }
        banner.dispose()
        // Disposing removes the banner's ad content, leaving the AdView with no children.
        assertEquals(0, (banner.getView() as AdView).childCount)
        createPlatformView("native_ad_view").also { idle() }.dispose()
        // Disposed before idling, so this load completes after disposal and its ad must still be
        // released.
        createPlatformView("native_ad_view").dispose()
        idle()
        // Both native ads handed out are no longer live.
        assertEquals(listOf(false, false), AdNetwork.nativeAds.map { it.live })

        AdNetwork.loadError = LoadAdError(3, "no fill")
        // Each view fails its first load and has a retry pending when it is disposed.
        val retrying = listOf("banner_ad_view", "native_ad_view").map { createPlatformView(it).also { idle() } }
        retrying.forEach { it.dispose() }
        AdNetwork.loadError = null
        // A minute later no retry has run: the banner is still transparent and no third native ad
        // was handed out.
        idleFor(60000)
        assertEquals(Color.TRANSPARENT, background(retrying[0].getView()))
        assertEquals(2, AdNetwork.nativeAds.size)
    }

    @Test
    fun interstitialIsShownExceptToPremiumUsers() {
        launch()
        // True means an ad was shown.
        assertEquals(true, call("showInterAd").value)
        assertTrue(AdNetwork.showing is InterstitialAd)
        AdNetwork.showing!!.close(false)
        // Succeeds again because the first show already started the next load.
        assertEquals(true, call("showInterAd").value)
        // Once premium is set the call answers false and nothing is shown.
        call("setUserHasPremium", true)
        assertEquals(false, call("showInterAd").value)
    }

    @Test
    fun rewardedAdResultReachesFlutter() {
        launch()
        assertEquals(true, call("showRewardedAd").value)
        (AdNetwork.showing as RewardedAd).close(true)
        // The first ad closed with the reward earned, and this one is closed without it, so the
        // results are 1 then 0.
        assertEquals(true, call("showRewardedAd").value)
        AdNetwork.showing!!.close(false)
        // Lets the dismissal's message to Flutter go out.
        idle()
        assertEquals(listOf(1, 0), received("rewardedResult"))
    }

    @Test
    fun launchAdShowsBeforeTheFirstFrame() {
        launch()
        call("setLaunchAdEnable", true)
        call("flutterInitialized", false)
        // Advances the looper clock, so delayed work after initialization runs.
        idleFor(500)
        assertTrue(AdNetwork.showing is AppOpenAd)
        // The first frame is held back while the app-open ad is on screen.
        assertEquals(0, received("allowDrawingFirstFrame").size)
        AdNetwork.showing!!.close(false)
        idle()
        // Dismissal runs the continuation given to showAppOpenAd, which allows drawing exactly
        // once.
        assertEquals(1, received("allowDrawingFirstFrame").size)
    }

    @Test
    fun firstFrameIsAllowedAtOnceWithoutLaunchAd() {
        launch()
        call("flutterInitialized", false)
        idleFor(500)
        // Without the launch flag no ad is shown and drawing is allowed at once.
        assertNull(AdNetwork.showing)
        assertEquals(1, received("allowDrawingFirstFrame").size)
    }

    @Test
    fun resumeAdShowsWhenTheAppComesBack() {
        launch()
        call("setResumeAdEnable", true)
        // Stopping the only activity brings the started count to 0 and marks the app as
        // backgrounded; no ad is shown on the way out.
        controller.pause().stop()
        assertNull(AdNetwork.showing)
        controller.restart().resume()
        // The restart raises the count from 0, which, with the resume flag set, shows the app-open
        // ad.
        assertTrue(AdNetwork.showing is AppOpenAd)
    }
}
