/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here). It lets the app's ad
 * calls run: nothing is fetched or shown, and an interstitial never becomes loaded.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

private const val TAG = "Ads"

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i(TAG, "initialize (stand-in: no ad service)")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/** The banner's place in a layout; it stays empty. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "banner loadAd (stand-in: no ad served)")
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null

    /** Always false: no interstitial is ever served here. */
    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {
        Log.i(TAG, "interstitial loadAd $adUnitId (stand-in: never loads)")
    }

    fun show() {
        Log.i(TAG, "interstitial show (stand-in: nothing to show)")
    }
}
