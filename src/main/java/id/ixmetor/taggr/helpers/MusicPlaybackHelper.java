/*
 * Owns at most one MediaPlayer, which load prepares synchronously. play starts at zero volume and
 * ramps up to full, while stop ramps down and then releases. Both fades run as a chain of
 * Runnables on a main-looper Handler and track the current level in mVolume. Every fade and every
 * release first clears all pending Handler work. A new fade therefore replaces a running one and
 * starts from wherever the volume had got to. Without a loaded file, play does nothing.
 */
package id.ixmetor.taggr.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

/**
 * Plays one music file with a fade-in on start and a fade-out on stop. The fades step the volume
 * every 50 ms on a Handler of the main looper.
 */
public class MusicPlaybackHelper {
    private static final int FADE_STEP_MS = 50;

    private Handler mHandler;
    private MediaPlayer mMediaPlayer;
    /**
     * The last volume set, and the starting point of the next fade.
     */
    private float mVolume;

    public MusicPlaybackHelper(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * Replaces any loaded file. A file that can't be read is logged and leaves nothing loaded.
     */
    public void load(String path, boolean looping) {
        // Frees the old player and cancels its fade before creating the new one.
        release();
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setLooping(looping);
            // Synchronous prepare, so the caller blocks until the file is ready.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            release();
        }
    }

    public void play(int fadeMs, int startMs) {
        if (mMediaPlayer == null)
            return;
        // Starts silent so the fade-in begins from 0.
        setVolume(0f);
        mMediaPlayer.seekTo(startMs);
        mMediaPlayer.start();
        fade(1f, fadeMs, null);
    }

    /**
     * Fades out over fadeMs, then releases the player, which stops it. With nothing playing it
     * releases at once.
     */
    public void stop(int fadeMs) {
        if (!isPlaying()) {
            release();
            return;
        }
        fade(0f, fadeMs, new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    private void fade(final float toVolume, int fadeMs, final Runnable onEnd) {
        mHandler.removeCallbacksAndMessages(null);
        // For example, fadeMs 500 gives 10 steps of 50 ms. A fadeMs of 30 or 0 still gives one
        // step, which applies the full change after 50 ms.
        final int steps = Math.max(fadeMs / FADE_STEP_MS, 1);
        final float fromVolume = mVolume;
        mHandler.postDelayed(new Runnable() {
            int step = 0;

            @Override
            public void run() {
                step++;
                // Linear ramp. Step 4 of 10 from 0 to 1 sets the volume to 0.4.
                setVolume(fromVolume + (toVolume - fromVolume) * step / steps);
                if (step < steps)
                    mHandler.postDelayed(this, FADE_STEP_MS);
                else if (onEnd != null)
                    onEnd.run();
            }
        }, FADE_STEP_MS);
    }

    private void setVolume(float volume) {
        mVolume = volume;
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume, volume);
    }

    private void release() {
        // Also cancels any fade, so an earlier stop's release cannot run against a newly loaded
        // player.
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
