// Stand-in for Google Play Billing and the Play Store behind it, services that are not rebuilt here.
// The client connects and sells what PlayStore's catalogue lists; it answers unpaid, and only a
// test's own call on PlayStore adds a purchase or decides how a purchase flow ends.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

object PlayStore {
    val catalogue = listOf(
        ProductDetails("noads", BillingClient.ProductType.SUBS, listOf(
            ProductDetails.SubscriptionOfferDetails("noads-trial", "noads:trial"),
            ProductDetails.SubscriptionOfferDetails("noads-trial-cheap", "noads:trial-cheap"),
        )),
    )

    /** What this user owns. */
    val purchases = mutableListOf<Purchase>()

    /** Whether the billing service answers a connection. */
    var available = true

    /** How the next purchase flow ends, and the state of the purchase it makes when it ends OK. */
    var flowResponseCode = BillingClient.BillingResponseCode.USER_CANCELED
    var flowPurchaseState = Purchase.PurchaseState.PURCHASED

    fun reset() {
        purchases.clear()
        available = true
        flowResponseCode = BillingClient.BillingResponseCode.USER_CANCELED
        flowPurchaseState = Purchase.PurchaseState.PURCHASED
    }

    internal fun answer(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

class BillingResult(val responseCode: Int)

class ProductDetails(val productId: String, val productType: String, val subscriptionOfferDetails: List<SubscriptionOfferDetails>?) {
    class SubscriptionOfferDetails(val offerId: String?, val offerToken: String)
}

class Purchase(val products: List<String>, val purchaseState: Int, val purchaseTime: Long, val purchaseToken: String, val signature: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken = ""
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ERROR = 6
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
    }

    object ProductType {
        const val SUBS = "subs"
    }

    private var isReady = false

    fun startConnection(listener: BillingClientStateListener) = PlayStore.answer {
        isReady = PlayStore.available
        listener.onBillingSetupFinished(BillingResult(
            if (isReady) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) = PlayStore.answer {
        val wanted = params.productList.map { it.productId to it.productType }
        listener.onProductDetailsResponse(result(), if (isReady) PlayStore.catalogue.filter { (it.productId to it.productType) in wanted } else emptyList())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) = PlayStore.answer {
        val owned = PlayStore.purchases.filter { p -> PlayStore.catalogue.any { it.productId in p.products && it.productType == params.productType } }
        listener.onQueryPurchasesResponse(result(), if (isReady) owned else emptyList())
    }

    /** The purchase screen opens (OK) for an offer in the catalogue; how it ends comes to the listener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // The activity is never used and no screen opens; how the flow ends is set only by
        // PlayStore's fields, unlike Play Billing, where the user decides on the Play Store's
        // screen.
        val offer = params.productDetailsParamsList.firstOrNull()
        if (!isReady || offer == null || PlayStore.catalogue.none { p -> p.subscriptionOfferDetails.orEmpty().any { it.offerToken == offer.offerToken } }) {
            return BillingResult(if (isReady) BillingResponseCode.DEVELOPER_ERROR else BillingResponseCode.SERVICE_UNAVAILABLE)
        }
        PlayStore.answer {
            if (PlayStore.flowResponseCode == BillingResponseCode.OK) {
                // The signature is always empty, unlike Play Billing, whose purchases carry a
                // signature from Google Play.
                val purchase = Purchase(listOf(offer.productDetails.productId), PlayStore.flowPurchaseState,
                    System.currentTimeMillis(), UUID.randomUUID().toString(), "")
                PlayStore.purchases.add(purchase)
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            } else {
                listener.onPurchasesUpdated(BillingResult(PlayStore.flowResponseCode), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    private fun result() = BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_UNAVAILABLE)

    /**
     * The context is never used.
     */
    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        // Does nothing here, whereas Play Billing's build() throws IllegalArgumentException unless
        // pending purchases were enabled.
        fun enablePendingPurchases() = this
        // With no listener set this throws NullPointerException, where Play Billing throws
        // IllegalArgumentException.
        fun build() = BillingClient(listener!!)
    }

    companion object {
        fun newBuilder(context: Context) = Builder(context)
    }
}
