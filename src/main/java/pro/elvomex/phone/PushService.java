/*
 * Receives Firebase data messages for incoming calls and cancellations and keeps the push token in
 * shared preferences. A call message rings through a notification unless it was cancelled, is
 * older than 30 seconds, or a SIP INVITE takes over while the plugin is loaded. A cancel removes
 * the notification only when its id matches the stored pushCall.
 */
package pro.elvomex.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushService extends FirebaseMessagingService {

    /**
     * Skips silently when Firebase is not initialised; the token is saved asynchronously and
     * errors are swallowed.
     */
    static void refreshToken(Context context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) return;
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> ElvomexPhonePlugin.prefs(context).edit()
                    .putString("pushToken", token).apply());
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        ElvomexPhonePlugin.prefs(this).edit().putString("pushToken", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String id = data.get("call") == null ? "" : data.get("call");
        SharedPreferences prefs = ElvomexPhonePlugin.prefs(this);
        if ("cancel".equals(data.get("type"))) {
            // The cancelled id is stored even before its call message arrives, so a late call push
            // with the same id is dropped below.
            prefs.edit().putString("pushCancelled", id).apply();
            if (!id.isEmpty() && id.equals(prefs.getString("pushCall", ""))) {
                prefs.edit().remove("pushCall").remove("pendingAnswer").apply();
                CallNotifications.cancelIncoming(this);
            }
            return;
        }
        if (!"call".equals(data.get("type"))) return;
        if (!id.isEmpty() && id.equals(prefs.getString("pushCancelled", ""))) return;
        long sentAt = 0;
        try { sentAt = Long.parseLong(data.get("at")); } catch (Exception ignored) {}
        // at is in seconds: sent at 1000 with now 1031 gives 31 > 30, so the push is dropped. A
        // missing or unparsable at leaves 0 and skips the age check.
        if (sentAt > 0 && System.currentTimeMillis() / 1000 - sentAt > 30) return;
        String name = data.get("name");
        String caller = data.get("caller");
        // For example name "Reception" and caller "204" give "Reception · 204"; with no name the
        // caller alone is shown.
        if (name != null && !name.isEmpty()) {
            caller = name + (caller != null && !caller.isEmpty() ? " · " + caller : "");
        }
        long pushNow = System.currentTimeMillis();
        if (ElvomexPhonePlugin.loaded()) {
            // While the app is loaded, give the SIP INVITE up to four seconds
            // to arrive and only ring from here if it never shows.
            for (int i = 0; i < 8; i++) {
                // A stamp within 10 seconds before this push or any time after counts; eight 500
                // ms waits make the four seconds, and an interrupt stops waiting and rings.
                if (prefs.getLong("sipIncomingAt", 0) >= pushNow - 10_000) {
                    // The SIP INVITE arrived first and already rings.
                    return;
                }
                if (!id.isEmpty() && id.equals(prefs.getString("pushCancelled", ""))) {
                    return;
                }
                try { Thread.sleep(500); } catch (InterruptedException interrupted) { break; }
            }
        }
        // pushCall lets a later cancel message remove this notification, and incoming clears it.
        prefs.edit().putString("pushCall", id).apply();
        CallNotifications.showIncoming(this, caller);
    }
}
