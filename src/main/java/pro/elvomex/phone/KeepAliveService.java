package pro.elvomex.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

/** Service premier plan de réception permanente, avec sa notification silencieuse. */
public class KeepAliveService extends Service {

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    static void start(Context ctx) {
        try {
            ContextCompat.startForegroundService(ctx, new Intent(ctx, KeepAliveService.class));
        } catch (Exception e) {
            // Lancement du service premier plan refusé.
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, KeepAliveService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // From API 34 the type must match the manifest entry.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(CallNotifications.ID_SERVICE, CallNotifications.service(this),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(CallNotifications.ID_SERVICE, CallNotifications.service(this));
            }
        } catch (Exception e) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }
}
