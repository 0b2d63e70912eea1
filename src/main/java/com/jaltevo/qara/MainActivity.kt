/*
 * Shows a single Buy premium button and connects a billing client whose purchase updates go to
 * handlePurchaseUpdate. Unless the saved premium flag is set, it also shows an interstitial ad on
 * every touchTermNumber-th touch-down. touchNumber counts touches, isADLoading blocks new loads
 * while set, and mInterstitialAd holds the ready ad. The public setters let other code change that
 * state.
 */
package com.jaltevo.qara

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd

class MainActivity : Activity() {
    var billingClient: BillingClient? = null
    var mInterstitialAd: InterstitialAd? = null
    val touchTermNumber = 5
    private var touchNumber = 0
    private var isADLoading = false
    private var isPremiumUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isPremiumUser = getSharedPreferences("preference", Context.MODE_PRIVATE).getBoolean("isPremiumUser", false)
        setContentView(LinearLayout(this).apply {
            addView(Button(context).apply { text = "Buy premium"; setOnClickListener { startPurchaseFlow() } })
        })

        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases -> handlePurchaseUpdate(billingResult, purchases) }
            .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {}
            override fun onBillingServiceDisconnected() {}
        })

        if (!isPremiumUser) {
            MobileAds.initialize(this)
            loadInterstitial()
        }
    }

    override fun onDestroy() {
        billingClient?.endConnection()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches are counted only for non-premium users, because the && stops before ++. With
        // touchTermNumber 5, the fifth touch-down shows a ready ad and resets the count. If no ad
        // is ready, the count stays at 5, so each further touch asks for a load again until one
        // arrives.
        if (event.action == MotionEvent.ACTION_DOWN && !isPremiumUser && ++touchNumber >= touchTermNumber) {
            val ad = mInterstitialAd
            if (ad == null) loadInterstitial() else { touchNumber = 0; ad.show(this) }
        }
        return super.onTouchEvent(event)
    }

    private fun loadInterstitial() {
        // A call made while isADLoading is still true is dropped, so setADLoading(false) must run
        // before a later call, such as the one after dismissal, can load.
        if (isPremiumUser || isADLoading) return
        setADLoading(true)
        InterstitialAd.load(this, "ca-app-pub-3940256099942544/1033173712", AdRequest.Builder().build(), InterstitialLoadCallback(this))
    }

    fun setupInterstitialCallbacks(interstitialAd: InterstitialAd) {
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // The dismissed ad is dropped before the next one is requested, so a touch term
                // never finds the spent ad.
                mInterstitialAd = null
                loadInterstitial()
            }
        }
    }

    fun setADLoading(loading: Boolean) { isADLoading = loading }
    fun setTouchNumber(number: Int) { touchNumber = number }
    fun setInternalPremiumUser(isPremium: Boolean) { isPremiumUser = isPremium }
    fun cleanupAds() { mInterstitialAd = null }
}
