// Stand-in for ExoMedia's EMAudioPlayer (com.devbrackets.android:exomedia), which isn't available
// here in a version that has this class. It plays audio through one android.media.MediaPlayer:
// setDataSource resets the player, sets the source and prepares it synchronously, so a following
// start() plays. The listeners go straight to that MediaPlayer.
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class EMAudioPlayer {
    private final MediaPlayer mediaPlayer;
    /** True once a source has been prepared; calls that need one are skipped until then. */
    private boolean prepared;

    public EMAudioPlayer(Context context) {
        mediaPlayer = new MediaPlayer();
    }

    /** Replaces the current source and prepares it; a failed load throws and leaves no source. */
    public void setDataSource(Context context, Uri uri) throws IOException {
        prepared = false;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepare();
        prepared = true;
    }

    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /** Stops playback; a later setDataSource makes the player usable again. */
    public void stopPlayback() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    public void seekTo(long milliseconds) {
        if (prepared) {
            mediaPlayer.seekTo((int) milliseconds);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /** Position in milliseconds, 0 without a prepared source. */
    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in milliseconds, 0 without a prepared source. */
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener);
    }
}
