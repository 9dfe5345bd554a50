/*
 * One ToneGenerator is shared through a static field. prepare, release and playSound lock on the
 * class, so a release cannot run between playSound's prepare and its tone. vibrate uses no shared
 * state.
 */
package com.rennenia.laserlevel.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The sound and vibration that tell the user the device is level. The tone is prepared when a
 * screen comes to the front and released when one goes away; as a screen going away may release
 * it after the one in front prepared it, playing prepares it again.
 */
public final class NotificationHelper {
    private static ToneGenerator toneGenerator;

    private NotificationHelper() {
    }

    public static synchronized void prepare(Context context) {
        // A second prepare keeps the existing generator.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    public static synchronized void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            // Cleared so that the next prepare or playSound creates a new one.
            toneGenerator = null;
        }
    }

    public static synchronized void playSound() {
        // prepare does not use its context, so null is passed.
        prepare(null);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        // API 26 and later use VibrationEffect, older versions the plain millisecond call; both
        // vibrate for 200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }
    }
}
