/*
 * Exercises the noads purchase path against the PlayStore test host. Purchases are placed in
 * PlayStore.purchases, and the app's processPurchase calls toward Dart are checked by their token,
 * the argument at index 2.
 */
package com.welroria.stopcar

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PlayStore
import com.android.billingclient.api.Purchase
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

class BillingTest : AppTest() {
    /**
     * The time is the unique part of the token and signature, so 100 gives token100 and
     * signature100.
     */
    private fun purchase(time: Long, state: Int = Purchase.PurchaseState.PURCHASED) =
        Purchase(listOf("noads"), state, time, "token$time", "signature$time")

    private fun sentTokens() = received("processPurchase").map { (it as JSONArray).getString(2) }

    @Test
    fun ownedPurchaseReachesFlutterAtStart() {
        PlayStore.purchases.add(purchase(100))
        launch()
        // Sent at start without any call from Flutter, as a string flag, then product, token and
        // signature.
        assertEquals("[\"false\",\"noads\",\"token100\",\"signature100\"]", received("processPurchase").single().toString())
    }

    @Test
    fun queryPurchasesSendsTheNewestPurchasedOne() {
        launch()
        // Only the newest purchase in the PURCHASED state counts. 400 is pending, so 300 wins over
        // 200 and 100.
        PlayStore.purchases += listOf(purchase(100), purchase(300), purchase(200), purchase(400, Purchase.PurchaseState.PENDING))
        assertEquals(1, call("performQueryPurchases").value)
        assertEquals(listOf("token300"), sentTokens())
    }

    @Test
    fun buyNoAdsAnswersHowThePurchaseFlowEnded() {
        launch()
        assertEquals(true, call("noadsTrialAvailable").value)
        assertEquals(-1, call("buyNoAds", 0).value)
        PlayStore.flowResponseCode = BillingResponseCode.ERROR
        assertEquals(-2, call("buyNoAds", 1).value)
        assertEquals(4, call("buyNoAds", 7).value)
        // None of the failed or cancelled flows sends a purchase to Flutter.
        assertEquals(listOf<String>(), sentTokens())

        PlayStore.flowResponseCode = BillingResponseCode.OK
        assertEquals(0, call("buyNoAds", 1).value)
        // A successful flow leaves one purchase in the store, and that purchase's token reaches
        // Flutter.
        assertEquals(listOf(PlayStore.purchases.single().purchaseToken), sentTokens())
    }

    @Test
    fun withoutBillingNothingCanBeBought() {
        // Set before launch, so the app starts without a billing connection.
        PlayStore.available = false
        launch()
        assertEquals(1, call("buyNoAds", 0).value)
        assertEquals(0, call("performQueryPurchases").value)
    }
}
