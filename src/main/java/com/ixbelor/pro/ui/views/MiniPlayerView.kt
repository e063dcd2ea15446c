/*
 * A compact player bar that shows and controls the shared MediaController singleton. It inflates
 * its own layout and wires the play/pause and close buttons to this view. User taps go through
 * onClick to updatePlayPause or closePlayer, which call MediaController and then change the icon
 * or animate the container away. While subscribed to NotificationCenter, didReceivedNotification
 * refreshes the title when a file loads, the icon when the play state changes, and closes the bar
 * on a reset whose second argument is true.
 */
package com.ixbelor.pro.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.slideDown
import com.ixbelor.pro.ext.slideLeftToRight
import com.ixbelor.pro.ext.slideUp
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.utils.MediaController
import team.androider.library.NotificationCenter
import timber.log.Timber

class MiniPlayerView : LinearLayout, View.OnClickListener, NotificationCenter.Delegate {

    /**
     * closePlayer passes this to slideUp as onEnd; the host sets it, and it stays null until then.
     */
    var onAnimationEnd: (() -> Unit)? = null

    /**
     * The shorter constructors chain down with attrs null and defStyleAttr 0, so the init block
     * runs once for every path.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // Inflating with this as root attaches the layout's children to this view, which every
        // later findViewById depends on.
        LayoutInflater.from(context).inflate(R.layout.mini_player, this)

        // Listeners can only be set after inflation, because the buttons don't exist before it.
        setListener()
    }

    private fun setListener() {
        findViewById<ImageView>(R.id.play_pause_button).setOnClickListener(this)
        findViewById<ImageView>(R.id.close_player).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // true makes updatePlayPause act on the player instead of only animating the button.
            R.id.play_pause_button -> updatePlayPause(true)
            R.id.close_player -> closePlayer()
        }
    }

    private fun updateDetails() {
        // Called only from the fileLoaded handler, after it has checked that playingSongObject is
        // not null.
        findViewById<TextView>(R.id.music_title).text =
            MediaController.getInstance().playingSongObject.title
        findViewById<TextView>(R.id.music_title).slideDown(1000)
    }

    fun updatePlayPause(fromUser: Boolean) {
        // The state is read before acting, so a tap while playing pauses and a tap while paused
        // resumes.
        val isPlaying = !MediaController.getInstance().isSongPaused
        // The button animates on every call, including when fromUser is false and nothing else
        // happens.
        findViewById<ImageView>(R.id.play_pause_button).slideLeftToRight(200)

        // With fromUser false the icon is left alone; icon changes from the player arrive through
        // songPlayingStateChanged instead.
        if (fromUser) {
            if (isPlaying) {
                MediaController.getInstance()
                    .pauseSong(MediaController.getInstance().playingSongObject)
                findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_play_arrow_white_24dp)
            } else {
                val song = MediaController.getInstance().playingSongObject
                // With no song loaded, a tap only animates the button and the icon stays on play.
                if (song != null) {
                    MediaController.getInstance()
                        .playSong(MediaController.getInstance().playingSongObject)
                    findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_pause_white_24dp)
                }
            }
        }
    }

    private fun closePlayer() {
        // The player is cleaned up first, and only then does the container slide out.
        MediaController.getInstance().cleanupPlayer(true, true)
        findViewById<LinearLayout>(R.id.container).slideUp(onEnd = onAnimationEnd)
    }

    /**
     * Subscriptions exist only after becoming VISIBLE and end on GONE or when detached. INVISIBLE
     * leaves them as they are. changedView may be an ancestor.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // INVISIBLE matches neither branch.
        when (visibility) {
            View.VISIBLE -> {
                NotificationCenter.addObserver(this, Events.fileLoaded)
                NotificationCenter.addObserver(this, Events.songPlayingStateChanged)
                NotificationCenter.addObserver(this, Events.songPlayingDidReset)
            }
            View.GONE -> {
                NotificationCenter.removeObserver(this, Events.fileLoaded)
                NotificationCenter.removeObserver(this, Events.songPlayingStateChanged)
                NotificationCenter.removeObserver(this, Events.songPlayingDidReset)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Runs the GONE branch to drop all three observers, so a detached view receives no more
        // notifications.
        onVisibilityChanged(this, View.GONE)
    }

    /**
     * The three checks are separate ifs rather than else-ifs, and each one compares the id on its
     * own.
     */
    override fun didReceivedNotification(notificationId: Int, vararg args: Any?) {
        if (notificationId == Events.fileLoaded) {
            if (MediaController.getInstance().playingSongObject != null) {
                updateDetails()
            }
        }
        if (notificationId == Events.songPlayingStateChanged) {
            // The icon shows the next action: paused shows the play arrow, playing shows pause.
            if (MediaController.getInstance().isSongPaused) {
                findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_play_arrow_white_24dp)
            } else {
                findViewById<ImageView>(R.id.play_pause_button).setImageResource(R.drawable.ic_pause_white_24dp)
            }
        }
        if (notificationId == Events.songPlayingDidReset) {
            try {
                // The second argument must be a Boolean. If it is missing, null or another type,
                // the cast throws, the error is logged and the bar stays open. For example, args
                // (x, true) closes the player and (x, false) leaves it open.
                val shouldStop = args[1] as Boolean
                if (shouldStop) {
                    closePlayer()
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }
}
