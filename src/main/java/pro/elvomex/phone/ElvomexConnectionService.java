/*
 * Gives a call a system-level presence through Telecom. start() marks a session open, registers a
 * self-managed account and places an outgoing call. Telecom answers with
 * onCreateOutgoingConnection, which builds an active Call and stores it in current. The static
 * flag inCall and the field current are shared between these static entry points and the Telecom
 * callbacks. end() clears both and closes the connection, while hold, unhold and disconnect from
 * the system are reported back to ElvomexPhonePlugin.
 */
package pro.elvomex.phone;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * ConnectionService Telecom auto-géré.
 *
 * Sert uniquement à la présence de l'appel au niveau OS : pendant une session, il
 * place un appel sortant VoIP et expose une {@link Connection} active minimale.
 */
public class ElvomexConnectionService extends ConnectionService {
    private static final String ACCOUNT = "elvomex";

    /** Vrai tant qu'une session de communication est ouverte. */
    static volatile boolean inCall = false;

    /** Connexion sortante active, si elle a pu être créée. */
    private static volatile Call current = null;

    static PhoneAccountHandle handle(Context ctx) {
        return new PhoneAccountHandle(new ComponentName(ctx, ElvomexConnectionService.class), ACCOUNT);
    }

    private static TelecomManager telecom(Context ctx) {
        return ctx.getSystemService(TelecomManager.class);
    }

    /** Ouvre une session d'appel : place une connexion sortante auprès de Telecom. */
    static void start(Context ctx, String peer) {
        // The flag must be set before placeCall, because onCreateOutgoingConnection refuses every
        // request while inCall is false.
        inCall = true;
        // With a connection already in place, only the flag is refreshed and no second call is
        // placed.
        if (current != null) return;
        try {
            TelecomManager tm = telecom(ctx);
            if (tm == null) return;
            PhoneAccount acc = PhoneAccount.builder(handle(ctx), "Elvomex")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("sip")
                    .build();
            tm.registerPhoneAccount(acc);

            Bundle outgoing = new Bundle();
            // The peer travels in the outgoing-call extras and is read back from
            // request.getExtras() in onCreateOutgoingConnection.
            outgoing.putString("peer", peer == null ? "" : peer);

            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(ctx));
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoing);

            // The address is always the fixed URI sip:elvomex; the peer never appears in it.
            Uri addr = Uri.fromParts("sip", "elvomex", null);
            tm.placeCall(addr, extras);
        } catch (Exception ignored) {
            // Telecom indisponible : l'appel se passe sans.
        }
    }

    /** Ferme la session d'appel et libère la connexion. */
    static void end() {
        inCall = false;
        // The volatile field is read once and cleared before close(), so a later onDisconnect on
        // this same object no longer matches current.
        Call c = current;
        current = null;
        if (c != null) c.close();
    }

    /** Réactive la connexion si elle est en attente. */
    static void resumed() {
        Call c = current;
        // Only a held connection is reactivated; active or disconnected ones are left alone.
        if (c != null && c.getState() == Connection.STATE_HOLDING) c.setActive();
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // This keeps at most one Call. It also fails the request if end() ran before Telecom
        // called back.
        if (!inCall || current != null) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.LOCAL));
        }
        Call c = new Call(getApplicationContext());
        Bundle extras = request.getExtras();
        // With missing extras the peer is empty and the display name becomes "Elvomex".
        String peer = extras != null ? extras.getString("peer", "") : "";
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setConnectionCapabilities(
                Connection.CAPABILITY_MUTE
                        | Connection.CAPABILITY_SUPPORT_HOLD
                        | Connection.CAPABILITY_HOLD);
        c.setAudioModeIsVoip(true);
        c.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        // A 60-code-point name is cut to its first 47 code points, trimmed, plus "…".
        c.setCallerDisplayName(CallNotifications.shorten(peer.isEmpty() ? "Elvomex" : peer, 48),
                TelecomManager.PRESENTATION_ALLOWED);
        // The connection goes straight to active with no dialing phase.
        c.setActive();
        current = c;
        return c;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        // Only current is reset; inCall keeps whatever value start() or end() gave it.
        current = null;
    }

    /** Connexion minimale, sans audio propre. */
    static final class Call extends Connection {
        private final Context ctx;

        Call(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void onHold() {
            // A system-requested hold is reported to the plugin as "active", and onUnhold reports
            // "none".
            setOnHold();
            ElvomexPhonePlugin.emitCellular("active");
        }

        @Override
        public void onUnhold() {
            setActive();
            ElvomexPhonePlugin.emitCellular("none");
        }

        @Override
        public void onDisconnect() {
            // The identity check keeps a newer connection stored in current from being cleared by
            // an older one.
            if (current == this) current = null;
            close();
            // A hangup requested by the system is forwarded to the app through the plugin.
            ElvomexPhonePlugin.dispatchAction(ctx, "hangup");
        }

        @Override
        public void onAbort() {
            // An abort is handled exactly like a disconnect.
            onDisconnect();
        }

        void close() {
            // Errors from setDisconnected or destroy are ignored, so end() and onDisconnect always
            // run to completion.
            try {
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
            } catch (Exception ignored) {}
        }
    }
}
