/*
 * Plays a sound resource and blocks the caller for roughly its length. Each player releases itself
 * when playback finishes.
 */
package de.alsanor.SpyWebCamStandard.util;

import android.content.Context;
import android.media.MediaPlayer;

public class SoundPlayer implements MediaPlayer.OnCompletionListener {

    /**
     * Being synchronized and sleeping, concurrent calls play one after another. A 1500 ms sound
     * blocks for 1400 ms, so the next sound may start just before this one ends.
     */
    public synchronized void play(final int resource, final Context context) {
        long duration;
        try {
            MediaPlayer mp = MediaPlayer.create(context, resource);
            if (mp == null)
                return;
            mp.setOnCompletionListener(this);
            mp.start();
            duration = mp.getDuration() - 100;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Math.max clamps to 0 when the duration is under 100 ms or unknown (-1).
            Thread.sleep(Math.max(duration, 0));
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
    }

}
