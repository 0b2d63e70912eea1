/*
 * Extension functions on MainActivity run the in-app purchase of one one-time product through the
 * activity's billingClient, and turn each outcome into a log line and a toast. startPurchaseFlow
 * queries the product details for productId and opens the purchase screen. handlePurchaseUpdate
 * takes a purchase result and its list and passes each purchase to handlePurchase. A purchased
 * item unlocks premium through setPremiumUser, which clears ads and stores the flag in
 * SharedPreferences, and acknowledgePurchase then confirms it. Every billing call depends on
 * billingClient being set and connected first.
 */
package com.jaltevo.qara

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Runs in two stages: an async product-details query, then the purchase launch, which happens
 * inside the query callback.
 */
fun MainActivity.startPurchaseFlow() {
    val client = billingClient
    // A missing or unready client ends the flow at once with a retry toast, so nothing is queried
    // or launched.
    if (client != null && client.isReady) {
        Log.d("Billing", "Starting purchase flow for product: $productId")
        
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            )
            .build()

        // The result arrives later in this callback, and all user feedback goes through showToast,
        // which posts to the UI thread.
        client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsResult ->
            Log.d("Billing", "Query result: responseCode=${billingResult.responseCode}, debugMessage=${billingResult.debugMessage}")
            
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val productDetailsList = productDetailsResult.productDetailsList
                Log.d("Billing", "Found ${productDetailsList.size} products")
                
                if (productDetailsList.isNotEmpty()) {
                    // Only the first entry is used, because the query asked for exactly one
                    // product ID.
                    val productDetails = productDetailsList[0]
                    Log.d("Billing", "Product details: ${productDetails.name} - ${productDetails.oneTimePurchaseOfferDetails?.formattedPrice}")
                    
                    val productDetailsParamsList = listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    )

                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build()

                    // This result only tells whether the purchase screen opened; the outcome of
                    // the purchase itself is not returned here.
                    val launchResult = client.launchBillingFlow(this, billingFlowParams)
                    if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        Log.e("Billing", "Failed to launch billing flow: ${launchResult.debugMessage}")
                        showToast("Failed to start purchase. Please try again.")
                    }
                } else {
                    Log.e("Billing", "No products found")
                    showToast("Product not available. Please try again later.")
                }
                
                // Check for any unfetched products
                val unfetchedProducts = productDetailsResult.unfetchedProductList
                // This check runs even when details were found or the "not available" toast was
                // already shown. So a missing productId can produce two toasts in a row.
                if (unfetchedProducts.isNotEmpty()) {
                    Log.w("Billing", "Some products could not be fetched: ${unfetchedProducts.size}")
                    unfetchedProducts.forEach { unfetchedProduct ->
                        Log.w("Billing", "Unfetched product: ${unfetchedProduct.productId}, statusCode: ${unfetchedProduct.statusCode}")
                        if (unfetchedProduct.productId == productId) {
                            Log.e("Billing", "Target product '$productId' could not be fetched. Status: ${unfetchedProduct.statusCode}")
                            showToast("Product '$productId' not found in Play Store. Please check Google Play Console setup.")
                        }
                    }
                }
            } else {
                Log.e("Billing", "Failed to query product details: ${billingResult.debugMessage}")
                showToast("Failed to load product information. Please try again.")
            }
        }
    } else {
        Log.e("Billing", "Billing client not ready for purchase")
        showToast("Billing service not ready. Please try again.")
    }
}

/**
 * Maps the response code to a reaction. With OK and a null purchase list, nothing happens and no
 * toast is shown.
 */
fun MainActivity.handlePurchaseUpdate(billingResult: BillingResult, purchases: List<Purchase>?) {
    Log.d("Billing", "Purchase update: ${billingResult.responseCode}, purchases: ${purchases?.size}")
    Log.d("Billing", "Purchase update debug message: ${billingResult.debugMessage}")
    
    when (billingResult.responseCode) {
        BillingClient.BillingResponseCode.OK -> {
            purchases?.forEach { purchase ->
                handlePurchase(purchase)
            }
        }
        BillingClient.BillingResponseCode.USER_CANCELED -> {
            Log.d("Billing", "User canceled the purchase")
            showToast("Purchase cancelled")
        }
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
            Log.e("Billing", "Item unavailable - Check Play Console setup and app distribution")
            showToast("Item not available for purchase. Please check app setup.")
        }
        // Premium is restored locally without a Purchase object, so this branch sends no
        // acknowledgement.
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
            Log.d("Billing", "Item already owned")
            setPremiumUser(true)
            showToast("You already own this premium feature!")
        }
        else -> {
            Log.e("Billing", "Purchase failed: responseCode=${billingResult.responseCode}, debugMessage=${billingResult.debugMessage}")
            showToast("Purchase failed. Please try again.")
        }
    }
}

fun MainActivity.handlePurchase(purchase: Purchase) {
    Log.d("Billing", "Handling purchase: ${purchase.products}")
    
    // Purchases for other product IDs are ignored. Any purchaseState other than the three listed
    // falls through the when and has no effect.
    if (purchase.products.contains(productId)) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                Log.d("Billing", "Purchase successful!")
                
                // Premium is granted before the acknowledgement is sent. A purchase that is
                // delivered again and is already acknowledged unlocks premium again but is not
                // acknowledged a second time.
                setPremiumUser(true)
                showToast("Premium features unlocked! Thank you for your purchase!")
                
                // Acknowledge the purchase
                if (!purchase.isAcknowledged) {
                    acknowledgePurchase(purchase)
                }
            }
            Purchase.PurchaseState.PENDING -> {
                Log.d("Billing", "Purchase pending")
                showToast("Purchase is pending. You'll receive confirmation soon.")
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                Log.d("Billing", "Purchase state unspecified")
                showToast("Purchase status unclear. Please check your purchase history.")
            }
        }
    }
}

fun MainActivity.acknowledgePurchase(purchase: Purchase) {
    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.purchaseToken)
        .build()

    // A null billingClient skips the call with no message. A failed acknowledgement is only logged
    // and is not retried here.
    billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.d("Billing", "Purchase acknowledged successfully")
        } else {
            Log.e("Billing", "Failed to acknowledge purchase: ${billingResult.debugMessage}")
        }
    }
}

/**
 * Sets the in-memory flag first, then saves it under "isPremiumUser" in the "preference" file;
 * apply writes in the background. Only true triggers cleanupAds, so passing false changes no ad
 * state.
 */
fun MainActivity.setPremiumUser(isPremium: Boolean) {
    setInternalPremiumUser(isPremium)
    Log.d("Billing", "Premium status updated: $isPremium")
    
    if (isPremium) {
        cleanupAds()
    }
    
    // Save to SharedPreferences for persistence
    val preferences = getSharedPreferences("preference", Context.MODE_PRIVATE)
    val editor = preferences.edit()
    editor.putBoolean("isPremiumUser", isPremium)
    editor.apply()
}

/**
 * Posts to the UI thread so billing callbacks can call it. Every message uses LENGTH_LONG.
 */
fun MainActivity.showToast(message: String) {
    runOnUiThread {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}

// Product configuration
val MainActivity.productId: String
    get() = "livewallpaper"
