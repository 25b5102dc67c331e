package pro.elvomex.phone;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/** Sonnerie et vibration d'un appel entrant quand l'application est au premier plan. */
final class Ringer {
    private static Ringtone ringtone;
    private static Vibrator vibrator;
    private static boolean ringing;

    private Ringer() {}

    static synchronized void start(Context ctx) {
        if (ringing) return;
        ringing = true;
        ringtone = RingtoneManager.getRingtone(ctx.getApplicationContext(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Without a ringtone on the device, the call only vibrates.
        if (ringtone != null) {
            ringtone.setAudioAttributes(CallNotifications.RING);
            if (Build.VERSION.SDK_INT >= 28) ringtone.setLooping(true);
            ringtone.play();
        }
        vibrator = ctx.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Repeats from index 0 until cancel().
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createWaveform(CallNotifications.VIBRATION, 0));
            } else {
                vibrator.vibrate(CallNotifications.VIBRATION, 0);
            }
        }
    }

    static synchronized void stop() {
        if (ringtone != null) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
        ringtone = null;
        vibrator = null;
        ringing = false;
    }

    static synchronized boolean isRinging() {
        return ringing;
    }
}
