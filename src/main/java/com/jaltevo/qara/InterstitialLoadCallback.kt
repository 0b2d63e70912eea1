/*
 * Reports the result of an interstitial ad load back to MainActivity and clears its loading flag
 * either way. On success it stores the ad and attaches its callbacks; on failure it clears the
 * stored ad.
 */
package com.jaltevo.qara

import android.util.Log

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback(private val activity: MainActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.mInterstitialAd = interstitialAd
        activity.setADLoading(false)
        Log.e("ADs", "onAdLoaded")
        activity.setupInterstitialCallbacks(interstitialAd)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.e("ADs", "Ad failed to load: ${loadAdError.message}")
        activity.mInterstitialAd = null
        activity.setADLoading(false)
        // Moves the touch count back by one from touchTermNumber, for example 5 becomes 4.
        activity.setTouchNumber(activity.touchTermNumber - 1)
    }
}
