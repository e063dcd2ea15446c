/*
 * Holds one MediaPlayer with its song and a paused flag. player and playingSongObject are always
 * set and cleared together. playSong either resumes the paused song or releases the current player
 * and prepares a new one asynchronously. pauseSong acts only on the current, unpaused song.
 * cleanupPlayer drops all three fields, and it is also where a finished song ends up.
 */
package com.ixbelor.pro.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.ixbelor.pro.data.PlayerItem;

import team.androider.library.NotificationCenter;
import timber.log.Timber;

/**
 * Plays one song at a time with MediaPlayer and tells its changes through NotificationCenter.
 * Called on the main thread.
 */
public class MediaController {
    private static MediaController instance;

    private MediaPlayer player;
    private PlayerItem playingSongObject;
    private boolean paused;

    public static synchronized MediaController getInstance() {
        if (instance == null) instance = new MediaController();
        return instance;
    }

    public PlayerItem getPlayingSongObject() {
        return playingSongObject;
    }

    public boolean isSongPaused() {
        return paused;
    }

    /**
     * Resumes song when it is the paused one, else starts it in place of what plays.
     */
    public void playSong(PlayerItem song) {
        // Only the paused current song resumes in place. Any other song, or the same song while it
        // is still playing, falls through and starts from the beginning on a new player.
        if (player != null && paused && song.equals(playingSongObject)) {
            player.start();
            paused = false;
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingStateChanged());
            return;
        }
        // The old player is released without a reset event, so the mini player stays open and only
        // gets songPlayingDidStarted for the new song.
        cleanupPlayer(false, false);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mediaPlayer.setDataSource(song.getUrl());
        } catch (Exception e) {
            // If the source is refused, the new player is released and the error event carries the
            // message string id. The old player is already gone, so nothing plays afterwards.
            Timber.e(e);
            mediaPlayer.release();
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getStreamingExtractionError(), com.ixbelor.pro.R.string.extraction_error);
            return;
        }
        mediaPlayer.setOnPreparedListener(mp -> {
            // Callbacks from a player that has since been replaced are ignored. If a pause arrived
            // during preparation, paused is still set, so the song loads without starting.
            if (mp != player) return;
            if (!paused) mp.start();
            NotificationCenter.INSTANCE.post(Events.INSTANCE.getFileLoaded());
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp == player) cleanupPlayer(true, true);
        });
        // Both fields are set before prepareAsync, so the guards above find this player current
        // when its callbacks arrive.
        player = mediaPlayer;
        playingSongObject = song;
        paused = false;
        mediaPlayer.prepareAsync();
        // This event is posted at once with the song, before preparation ends. fileLoaded follows
        // later from the prepared callback.
        NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingDidStarted(), song);
    }

    public void pauseSong(PlayerItem song) {
        if (player == null || paused || !song.equals(playingSongObject)) return;
        // During preparation isPlaying is false, so only the flag is set, and the prepared
        // callback then won't start playback.
        if (player.isPlaying()) player.pause();
        paused = true;
        NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingStateChanged());
    }

    /**
     * Stops and drops the player. With notify, songPlayingDidReset is posted with the song and
     * closePlayer, which tells the mini player to close.
     */
    public void cleanupPlayer(boolean notify, boolean closePlayer) {
        if (player == null) return;
        // The song is kept so the reset event still names the one that stopped. With no player the
        // method returns without an event, so a second call does nothing.
        PlayerItem song = playingSongObject;
        player.release();
        player = null;
        playingSongObject = null;
        paused = false;
        if (notify) NotificationCenter.INSTANCE.post(Events.INSTANCE.getSongPlayingDidReset(), song, closePlayer);
    }
}
