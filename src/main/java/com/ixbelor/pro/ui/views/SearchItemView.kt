/*
 * A FastAdapter list item that renders either a search result row or a native banner ad, chosen
 * once by isItem. That flag fixes the layout, the type id and the holder class that getViewHolder
 * builds, and bindView then branches on the holder's class. Callers attach click handlers through
 * the chainable onDownload, onDownloadVideo, onPlay and onShare, and each returns the same item.
 * Ad items start a fresh ad load on every bind and place the rendered view in the holder's
 * container when it arrives.
 */
package com.ixbelor.pro.ui.views

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeAdViewAttributes
import com.facebook.ads.NativeBannerAd
import com.facebook.ads.NativeBannerAdView
import com.mikepenz.fastadapter.items.AbstractItem
import com.ixbelor.pro.R
import com.ixbelor.pro.models.SearchCallback
import com.ixbelor.pro.utils.WordFilter
import timber.log.Timber

class SearchItemView : AbstractItem<SearchItemViewHolder>, SearchCallback<SearchItemView> {

    val title: String
    val thumbnail: String
    val url: String
    val videoId: String
    /**
     * These handlers stay null until set; tapping a button whose handler is null does nothing.
     */
    private var onDownloadClick: ((SearchItemView) -> Unit)? = null
    private var onShareClick: ((SearchItemView) -> Unit)? = null
    private var onDownloadVideoClick: ((SearchItemView) -> Unit)? = null
    private var onPlayClick: ((SearchItemView) -> Unit)? = null
    val isItem: Boolean
    override val layoutRes: Int
    override val type: Int

    /**
     * isItem defaults to true. Passing false makes an ad item; title, url and videoId are still
     * required but the ad branch never reads them.
     */
    constructor(title: String, url: String, videoId: String, isItem: Boolean = true) : super() {
        this.title = title
        this.url = url
        // The thumbnail is built by inserting videoId into a fixed image path as-is, with no
        // encoding.
        this.thumbnail = "https://img.youtube.com/vi/$videoId/mqdefault.jpg"
        this.videoId = videoId
        this.isItem = isItem
        // Item and ad rows get different layouts and type ids, so the adapter never recycles one
        // kind of view for the other.
        this.layoutRes = if (isItem) R.layout.item_search else R.layout.ad_post
        this.type = if (isItem) R.id.post_item else R.id.post_ad
    }

    override fun getViewHolder(v: View): SearchItemViewHolder {
        // The holder class follows the same flag as layoutRes, so bindView's type check picks the
        // branch that matches the inflated layout.
        return if (isItem) ItemViewHolder(v) else AdViewHolder(v)
    }

    /**
     * Returns this so the handler setters can be chained onto the constructor call.
     */
    override fun onDownload(block: (SearchItemView) -> Unit): SearchItemView {
        this.onDownloadClick = block
        return this
    }

    override fun onDownloadVideo(block: (SearchItemView) -> Unit): SearchItemView {
        this.onDownloadVideoClick = block
        return this
    }

    override fun onPlay(block: (SearchItemView) -> Unit): SearchItemView {
        this.onPlayClick = block
        return this
    }

    override fun onShare(block: (SearchItemView) -> Unit): SearchItemView {
        this.onShareClick = block
        return this
    }

    override fun bindView(holder: SearchItemViewHolder, payloads: List<Any>) {
        super.bindView(holder, payloads)
        if (holder is ItemViewHolder) {

            // The text size is reset on every bind, so a recycled view never keeps a different
            // size.
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            // Only the displayed text goes through WordFilter; the title field keeps the raw
            // string for the handlers.
            holder.title.text = WordFilter.filterString(title)

            // Each listener reads the handler field at tap time, so a handler set after binding is
            // still used.
            holder.musicButton.setOnClickListener {
                onDownloadClick?.invoke(this)
            }

            holder.videoButton.setOnClickListener {
                onDownloadVideoClick?.invoke(this)
            }

            holder.playButton.setOnClickListener {
                onPlayClick?.invoke(this)
            }

            holder.shareButton.setOnClickListener {
                onShareClick?.invoke(this)
            }

            // The image is center-cropped and then given rounded corners; RoundedCorners takes its
            // radius of 20 in pixels.
            Glide.with(holder.itemView.context)
                .load(thumbnail)
                .transform(CenterCrop(), RoundedCorners(20))
                .into(holder.thumbnail)
        } else if (holder is AdViewHolder) {
            // A new ad object and request are made each time an ad row binds, including rebinds
            // after scrolling.
            val bannerAd = NativeBannerAd(
                holder.itemView.context,
                holder.itemView.context.getString(R.string.facebook_native_banner)
            )
            val listener = object : NativeAdListener {
                override fun onAdLoaded(ad: Ad) {
                    val adViewAttributes = NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK)
                    val adView = NativeBannerAdView.render(holder.itemView.context,
                        bannerAd,
                        NativeBannerAdView.Type.HEIGHT_100,
                        adViewAttributes)
                    // Clearing the container first means a recycled container holds only the
                    // newest ad.
                    holder.container.removeAllViews()
                    holder.container.addView(adView)
                }

                override fun onMediaDownloaded(ad: Ad) {

                }

                override fun onError(ad: Ad, error: AdError?) {
                    // Errors are only logged, and the container keeps whatever it held before,
                    // which may be an earlier ad.
                    Timber.d(error?.errorMessage)
                }

                override fun onAdClicked(ad: Ad) {

                }

                override fun onLoggingImpression(ad: Ad) {

                }
            }

            bannerAd.setAdListener(listener)
            bannerAd.loadAd()
        }
    }

    /**
     * Only the title is cleared. Listeners and the thumbnail stay until the next bind replaces
     * them, and the ad container is left untouched.
     */
    override fun unbindView(holder: SearchItemViewHolder) {
        if (holder is ItemViewHolder) {
            holder.title.text = null
        }
    }

    class ItemViewHolder(view: View) : SearchItemViewHolder(view) {
        /**
         * Each view is looked up once, when the holder is created, and then reused on every bind.
         */
        var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        var title: TextView = view.findViewById(R.id.title)
        var musicButton: ImageButton = view.findViewById(R.id.button_music)
        var videoButton: ImageButton = view.findViewById(R.id.button_video)
        var playButton: ImageButton = view.findViewById(R.id.button_play)
        var shareButton: ImageButton = view.findViewById(R.id.button_share)
    }

    class AdViewHolder(view: View) : SearchItemViewHolder(view) {
        val container: NativeAdLayout =
            itemView.findViewById(R.id.native_banner_ad_container)
    }
}
