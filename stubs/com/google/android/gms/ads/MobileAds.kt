// Stand-in for the Mobile Ads SDK, which can't be reached here: the calls the app makes.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

class LoadAdError(val message: String)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
}
