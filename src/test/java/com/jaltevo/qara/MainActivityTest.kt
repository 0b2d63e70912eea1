/*
 * Robolectric tests that drive MainActivity against the billing and ads stubs. Both stubs answer
 * by posting to the main looper, so each helper idles that looper after acting and the assertions
 * see finished callbacks. The tests cover the start state, the buy button, the toast for each
 * purchase answer, and the ad shown per touch term.
 */
package com.jaltevo.qara

import android.os.Looper
import android.view.MotionEvent
import android.view.View

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.LoadAdError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() runs create, start and resume. The idle then runs the posted connection and
        // first ad load, so the client is ready and an ad is held.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles before reading the toast because the answers it waits on are posted, not run inline.
     */
    private fun toastAfter(action: () -> Unit): CharSequence? {
        action()
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun buyButton(activity: MainActivity) = ArrayList<View>().also {
        activity.window.decorView.findViewsWithText(it, "Buy premium", View.FIND_VIEWS_WITH_TEXT)
    }.single()

    /**
     * Each touch-down idles so that a posted show, dismissal and load finish before the next
     * touch.
     */
    private fun touch(activity: MainActivity, times: Int) = repeat(times) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 450f, 0))
        idle()
    }

    @Test
    fun startShowsBuyButtonConnectsBillingAndLoadsAnAd() {
        val activity = launch()
        assertTrue(buyButton(activity).isShown)
        assertTrue(activity.billingClient!!.isReady)
        assertNotNull(activity.mInterstitialAd)
    }

    @Test
    fun buyingQueriesTheProductAndTheUnpaidAnswerCancels() {
        val activity = launch()
        // The stub ends every flow USER_CANCELED and returns the product without an offer, hence
        // the cancel toast and the null in the logged details.
        assertEquals("Purchase cancelled", toastAfter { buyButton(activity).performClick() })
        assertTrue(ShadowLog.getLogsForTag("Billing").any { it.msg == "Product details: livewallpaper - null" })
        activity.billingClient!!.endConnection()
        assertEquals("Billing service not ready. Please try again.", toastAfter { buyButton(activity).performClick() })
    }

    @Test
    fun purchaseAnswersGiveTheirToastsAndAPaidOneKeepsAdsAway() {
        val activity = launch()
        fun answer(code: Int, state: Int = Purchase.PurchaseState.PURCHASED) = toastAfter {
            activity.handlePurchaseUpdate(BillingResult(code), listOf(Purchase(listOf("livewallpaper"), state, "token")))
        }
        assertEquals("Purchase is pending. You'll receive confirmation soon.", answer(BillingResponseCode.OK, Purchase.PurchaseState.PENDING))
        assertEquals("Item not available for purchase. Please check app setup.", answer(BillingResponseCode.ITEM_UNAVAILABLE))
        // 6 is not one of the named codes, and it is expected to give the generic failure toast.
        assertEquals("Purchase failed. Please try again.", answer(6))
        assertNotNull(activity.mInterstitialAd)

        assertEquals("Premium features unlocked! Thank you for your purchase!", answer(BillingResponseCode.OK))
        assertTrue(ShadowLog.getLogsForTag("Billing").any { it.msg == "Purchase acknowledged successfully" })
        assertNull(activity.mInterstitialAd)
        // A fresh activity reads the premium flag in onCreate, so two full touch terms load no ad.
        // This holds only if the paid answer saved the flag.
        val restarted = launch()
        touch(restarted, restarted.touchTermNumber * 2)
        assertNull(restarted.mInterstitialAd)
        assertEquals("You already own this premium feature!", answer(BillingResponseCode.ITEM_ALREADY_OWNED))
    }

    @Test
    fun interstitialShowsEveryTermOfTouchesAndReloadsAfterAFailedLoad() {
        val activity = launch()
        val first = activity.mInterstitialAd
        touch(activity, activity.touchTermNumber - 1)
        assertSame(first, activity.mInterstitialAd)
        // The fifth touch shows the ad. The stub dismisses it at once, and the reload on dismissal
        // leaves a different instance.
        touch(activity, 1)
        assertNotSame(first, activity.mInterstitialAd!!)

        // The count is back at 0 here, yet one touch after this failed load is expected to bring
        // an ad back.
        InterstitialLoadCallback(activity).onAdFailedToLoad(LoadAdError("No fill"))
        assertNull(activity.mInterstitialAd)
        touch(activity, 1)
        assertNotNull(activity.mInterstitialAd)
    }
}
