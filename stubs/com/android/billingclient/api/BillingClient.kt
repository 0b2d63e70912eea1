// Stand-in for Play Billing, which can't be reached here: the calls the app makes, answered on the main thread.
// It connects, finds each product asked for, acknowledges, and ends each purchase flow USER_CANCELED: unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient {
    object ProductType { const val INAPP = "inapp" }
    object BillingResponseCode { const val OK = 0; const val USER_CANCELED = 1; const val ITEM_UNAVAILABLE = 4; const val ITEM_ALREADY_OWNED = 7 }
    companion object { fun newBuilder(context: Context) = BillingClient() }

    private val main = Handler(Looper.getMainLooper())
    private val ok = BillingResult(BillingResponseCode.OK)
    private var listener: PurchasesUpdatedListener? = null
    var isReady = false
        private set

    fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
    fun build() = this

    fun startConnection(listener: BillingClientStateListener) {
        // Connection always succeeds with OK here, while real Play Billing can report setup
        // errors.
        main.post { isReady = true; listener.onBillingSetupFinished(ok) }
    }

    fun endConnection() { isReady = false }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        // Every requested id comes back found and without a one-time offer. Real Play Billing
        // returns only products set up for the app.
        val found = params.products.map { ProductDetails(it.id) }
        main.post { listener.onProductDetailsResponse(ok, QueryProductDetailsResult(found, emptyList())) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        // No purchase screen appears and every flow reports USER_CANCELED with null purchases,
        // unlike Play Billing, which lets the user pay.
        main.post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null) }
        return ok
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        main.post { listener.onAcknowledgePurchaseResponse(ok) }
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class Purchase(val products: List<String>, val purchaseState: Int, val purchaseToken: String, val isAcknowledged: Boolean = false) {
    object PurchaseState { const val UNSPECIFIED_STATE = 0; const val PURCHASED = 1; const val PENDING = 2 }
}

class ProductDetails(val name: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? = null) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String)
}

class UnfetchedProduct(val productId: String, val statusCode: Int)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>, val unfetchedProductList: List<UnfetchedProduct>)

class QueryProductDetailsParams {
    internal var products = emptyList<Product>()
    fun setProductList(productList: List<Product>) = apply { products = productList }
    fun build() = this
    companion object { fun newBuilder() = QueryProductDetailsParams() }

    class Product {
        internal var id = ""
        fun setProductId(productId: String) = apply { id = productId }
        fun setProductType(productType: String) = this
        fun build() = this
        companion object { fun newBuilder() = Product() }
    }
}

class BillingFlowParams {
    fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = this
    fun build() = this
    companion object { fun newBuilder() = BillingFlowParams() }

    class ProductDetailsParams {
        fun setProductDetails(productDetails: ProductDetails) = this
        fun build() = this
        companion object { fun newBuilder() = ProductDetailsParams() }
    }
}

class AcknowledgePurchaseParams {
    fun setPurchaseToken(purchaseToken: String) = this
    fun build() = this
    companion object { fun newBuilder() = AcknowledgePurchaseParams() }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) }
fun interface ProductDetailsResponseListener { fun onProductDetailsResponse(billingResult: BillingResult, result: QueryProductDetailsResult) }
fun interface AcknowledgePurchaseResponseListener { fun onAcknowledgePurchaseResponse(billingResult: BillingResult) }

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}
