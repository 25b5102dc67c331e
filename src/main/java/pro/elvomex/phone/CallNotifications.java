package pro.elvomex.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.UUID;

/**
 * Notifications d'appel en style {@link NotificationCompat.CallStyle} : appel entrant
 * (carte Accepter / Décliner, plein écran, sonnerie du canal), appel en cours et service
 * de réception permanente. Le refus et le raccrochage passent par {@link CallActionReceiver}
 * (broadcast explicite).
 */
final class CallNotifications {
    static final String CH_CALLS = "calls";
    static final String CH_ONGOING = "ongoing";
    static final String CH_SERVICE = "service";

    static final int ID_INCOMING = 10;
    static final int ID_ONGOING = 11;
    static final int ID_SERVICE = 12;

    static final String EXTRA_ACTION = "elvomex.action";
    static final String EXTRA_TOKEN = "elvomex.token";

    /** Alternates off and on times in ms: no delay, 800 on, 600 off, 800 on, 600 off. */
    static final long[] VIBRATION = { 0, 800, 600, 800, 600 };

    /** How the ring sounds, on the incoming channel and from the foreground ringer alike. */
    static final AudioAttributes RING = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    private CallNotifications() {}

    /**
     * FLAG_IMMUTABLE is mandatory from API 31. FLAG_UPDATE_CURRENT overwrites the extras of a
     * matching PendingIntent. Since extras do not count in intent matching, each PendingIntent
     * gets its own request code (1 to 7).
     */
    private static int flags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /** Crée les canaux d'appel (idempotent). La sonnerie est posée sur le canal entrant. */
    static void ensureChannels(Context ctx) {
        // Channels only exist from API 26. Below that, the notifications carry no channel sound.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // Once a channel exists, its sound, vibration and importance can no longer be changed by
        // code. Recreating it only updates the name, so changing the ringtone means a new channel
        // id.
        NotificationChannel ring = new NotificationChannel(
                CH_CALLS, "Appels entrants", NotificationManager.IMPORTANCE_HIGH);
        ring.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), RING);
        ring.enableVibration(true);
        ring.setVibrationPattern(VIBRATION);
        ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ring);

        NotificationChannel ongoing = new NotificationChannel(
                CH_ONGOING, "Appel en cours", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(ongoing);

        NotificationChannel svc = new NotificationChannel(
                CH_SERVICE, "Réception permanente", NotificationManager.IMPORTANCE_MIN);
        svc.setShowBadge(false);
        nm.createNotificationChannel(svc);
    }

    /** Tronque un libellé à {@code max} points de code, avec une ellipse.
     *  {@code null} si absent — coupé à la frontière de point de code. */
    static String shorten(String s, int max) {
        if (s == null) return null;
        if (s.codePointCount(0, s.length()) <= max) return s;
        // Keeps max - 1 code points and adds "…". With max = 48, a 60-code-point text gives 47
        // code points plus the ellipsis, fewer if trim removes trailing spaces. Cutting by code
        // points never splits a surrogate pair. max must be at least 1.
        int idx = s.offsetByCodePoints(0, max - 1);
        return s.substring(0, idx).trim() + "…";
    }

    /**
     * Secret of this install, carried by the app's own call intents: MainActivity is exported,
     * so it acts on an action only when the token matches, which another app cannot read.
     */
    static synchronized String token(Context ctx) {
        SharedPreferences prefs = ElvomexPhonePlugin.prefs(ctx);
        String token = prefs.getString("callToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("callToken", token).commit();
        }
        return token;
    }

    /** Intent qui ramène la MainActivity au premier plan, avec l'action éventuelle. */
    static PendingIntent openApp(Context ctx, String action, int rc) {
        // NEW_TASK is needed from a service or receiver context. SINGLE_TOP and REORDER_TO_FRONT
        // reuse the existing MainActivity instead of stacking a new one.
        Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (action != null) i.putExtra(EXTRA_ACTION, action).putExtra(EXTRA_TOKEN, token(ctx));
        return PendingIntent.getActivity(ctx, rc, i, flags());
    }

    /** Intent broadcast explicite vers le receveur d'actions. */
    static PendingIntent broadcast(Context ctx, String action, int rc) {
        Intent i = new Intent(ctx, CallActionReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(ctx, rc, i, flags());
    }

    /** Notification d'appel entrant : carte Accepter/Décliner + plein écran + sonnerie. */
    static void showIncoming(Context ctx, String peer) {
        // Truncate first, so the empty or null test covers the text actually shown.
        peer = shorten(peer, 48);
        ensureChannels(ctx);

        Person caller = new Person.Builder()
                .setName(peer == null || peer.isEmpty() ? "Appel entrant" : peer)
                .setImportant(true)
                .build();

        // The title reuses the Person name, so the fallback text applies to it too. "show" uses
        // two different request codes so the content intent and the full-screen intent stay
        // separate.
        Notification n = new NotificationCompat.Builder(ctx, CH_CALLS)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(caller.getName())
                .setContentText("Appel Elvomex")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                // La notification expire d'elle-même après 45 s.
                .setTimeoutAfter(45000L)
                .setContentIntent(openApp(ctx, "show", 1))
                .setFullScreenIntent(openApp(ctx, "show", 2), true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller,
                        broadcast(ctx, "decline", 3),
                        openApp(ctx, "answer", 4)))
                .build();
        // The sound repeats until the notification is cancelled, not just played once.
        n.flags |= Notification.FLAG_INSISTENT;

        try {
            ctx.getSystemService(NotificationManager.class).notify(ID_INCOMING, n);
        } catch (SecurityException ignored) {
            // Permission de notifications absente.
        }
    }

    /**
     * {@code true} tant que le canal de sonnerie n'est pas coupé par l'utilisateur, c'est-à-dire
     * qu'il n'est pas en {@code IMPORTANCE_NONE}. Toujours {@code true} sous l'API 26 (pas de canaux).
     */
    static boolean ringChannelEnabled(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return true;
        NotificationChannel ch = ctx.getSystemService(NotificationManager.class)
                .getNotificationChannel(CH_CALLS);
        // A missing channel (not yet created or deleted) counts as enabled. Only an explicit
        // IMPORTANCE_NONE returns false.
        return ch == null || ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static void cancelIncoming(Context ctx) {
        Ringer.stop();
        // Cancelling an id that is not shown does nothing, so this can be called on any path.
        ctx.getSystemService(NotificationManager.class).cancel(ID_INCOMING);
    }

    /** Notification d'appel en cours (style CallStyle « ongoing »). */
    static Notification ongoing(Context ctx, String peer) {
        ensureChannels(ctx);
        // A null or empty peer falls back to "Appel en cours".
        peer = shorten(peer, 48);
        Person caller = new Person.Builder()
                .setName(peer == null || peer.isEmpty() ? "Appel en cours" : peer)
                .build();
        return new NotificationCompat.Builder(ctx, CH_ONGOING)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle(caller.getName())
                .setContentText("Appel en cours")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(openApp(ctx, null, 5))
                .setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, broadcast(ctx, "hangup", 6)))
                .build();
    }

    /** Notification silencieuse du service de réception permanente. */
    static Notification service(Context ctx) {
        ensureChannels(ctx);
        // PRIORITY_MIN only matters below API 26. Above that, the IMPORTANCE_MIN channel decides.
        return new NotificationCompat.Builder(ctx, CH_SERVICE)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("Elvomex est prêt à recevoir vos appels")
                .setContentText("Réception permanente activée")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setContentIntent(openApp(ctx, null, 7))
                .build();
    }
}
