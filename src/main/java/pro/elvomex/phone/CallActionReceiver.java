package pro.elvomex.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Reçoit Décliner et Raccrocher depuis les notifications d'appel et les passe à la page. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"decline".equals(action) && !"hangup".equals(action)) return;
        CallNotifications.cancelIncoming(context);
        ElvomexPhonePlugin.dispatchAction(context, action);
    }
}
