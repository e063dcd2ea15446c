/*
 * Wraps the ad SDK. adsInitialize starts the SDK, loadBanner adds a 50-high banner to a container
 * and loads it, and ad builds the interstitial once, with a listener that shows it as soon as it
 * has loaded. Ad unit ids come from string resources, and errors are only logged.
 */
package com.ixbelor.pro.components

import android.content.Context
import android.view.ViewGroup
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.ixbelor.pro.R
import timber.log.Timber

/**
 * Banner and interstitial ads through the ad SDK. Failures are logged and nothing is shown.
 */
class AdsLoader(private val context: Context) {

    /**
     * Lazy, so the interstitial and its listener are created once, on first read.
     */
    val ad: InterstitialAd by lazy {
        InterstitialAd(context, context.getString(R.string.facebook_interstitial)).apply {
            setAdListener(object : InterstitialAdListener {
                override fun onInterstitialDisplayed(ad: Ad) {}
                override fun onInterstitialDismissed(ad: Ad) {}
                override fun onError(ad: Ad, error: AdError?) = Timber.d("interstitial: ${error?.errorMessage}")
                override fun onAdLoaded(ad: Ad) {
                    // Showing happens here, so a completed load is what puts the interstitial on
                    // screen.
                    show()
                }
                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
            })
        }
    }

    fun adsInitialize() = AudienceNetworkAds.initialize(context)

    fun loadBanner(container: ViewGroup) {
        // The view uses the container's context so it belongs to that screen, while the unit id is
        // read through the stored context.
        val banner = AdView(container.context, context.getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50)
        container.addView(banner)
        banner.setAdListener(object : AdListener {
            override fun onError(ad: Ad, error: AdError?) = Timber.d("banner: ${error?.errorMessage}")
            override fun onAdLoaded(ad: Ad) {}
            override fun onAdClicked(ad: Ad) {}
            override fun onLoggingImpression(ad: Ad) {}
        })
        // Loading starts only after the listener is attached, so an early error still gets logged.
        banner.loadAd()
    }
}
