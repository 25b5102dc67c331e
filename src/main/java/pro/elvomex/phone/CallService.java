/*
 * Runs a foreground service for the length of a call. start() launches it with the peer name as an
 * extra. onStartCommand then promotes it to foreground under the ongoing-call notification, typed
 * as microphone use on API 29 and up, and takes a Wi-Fi lock and a partial CPU lock once. stop()
 * ends the service, and onDestroy releases whichever locks are still held.
 */
package pro.elvomex.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

/**
 * Service premier plan (type micro) pendant un appel. Porte aussi un verrou Wi-Fi
 * {@code WIFI_MODE_FULL_LOW_LATENCY}/{@code FULL_HIGH_PERF} et un verrou partiel CPU borné à 4 h.
 */
public class CallService extends Service {
    /**
     * Created at most once per service instance by hold(); it is non-reference-counted, so a
     * single release in onDestroy drops it however many start commands arrived.
     */
    private WifiManager.WifiLock wifi;
    private PowerManager.WakeLock cpu;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    static void start(Context ctx, String peer) {
        try {
            Intent i = new Intent(ctx, CallService.class).putExtra("peer", peer);
            // Any refusal here is swallowed, so the call carries on without the service.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            // Lancement du service premier plan refusé : l'appel se passe tout de même.
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A system restart can deliver a null intent; an empty or missing peer then falls back to
        // the default "Appel en cours" title in ongoing().
        String peer = intent != null ? intent.getStringExtra("peer") : "";
        try {
            // The three-argument startForeground with a service type exists only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(CallNotifications.ID_ONGOING,
                        CallNotifications.ongoing(this, peer),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(CallNotifications.ID_ONGOING,
                        CallNotifications.ongoing(this, peer));
            }
        } catch (Exception e) {
            // If promotion fails, the service stops instead of lingering in the background, and no
            // lock is taken.
            stopSelf();
            return START_NOT_STICKY;
        }
        hold();
        return START_NOT_STICKY;
    }

    private void hold() {
        try {
            // The null checks let repeated start commands reuse the existing locks rather than
            // stacking new ones.
            if (wifi == null) {
                WifiManager wm = getApplicationContext().getSystemService(WifiManager.class);
                @SuppressWarnings("deprecation")
                int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                if (wm != null) {
                    wifi = wm.createWifiLock(mode, "elvomex:call");
                    wifi.setReferenceCounted(false);
                    wifi.acquire();
                }
            }
            if (cpu == null) {
                PowerManager pm = getSystemService(PowerManager.class);
                if (pm != null) {
                    cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elvomex:call");
                    cpu.setReferenceCounted(false);
                    // 4 × 60 × 60 × 1000 = 14,400,000 ms, so the CPU lock expires on its own after
                    // 4 h even if onDestroy never runs.
                    cpu.acquire(4 * 60 * 60 * 1000L);
                }
            }
        } catch (Exception e) {
            // best-effort : jamais une raison de planter
        }
    }

    @Override public void onDestroy() {
        // Each release sits in its own try, so a failure on the Wi-Fi lock still lets the CPU lock
        // go; isHeld skips a CPU lock that has already timed out.
        try { if (wifi != null && wifi.isHeld()) wifi.release(); } catch (Exception e) {}
        try { if (cpu != null && cpu.isHeld()) cpu.release(); } catch (Exception e) {}
        wifi = null;
        cpu = null;
        super.onDestroy();
    }
}
