/*
 * Hosts the Capacitor web view and registers the plugin before super.onCreate so the bridge
 * includes it. Intents from call notifications are handled both at launch and when the running
 * activity is reused. Back walks the web history and, at its start, moves the task to the
 * background instead of finishing.
 */
package pro.elvomex.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ElvomexPhonePlugin.class);
        super.onCreate(savedInstanceState);
        CallNotifications.ensureChannels(this);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge != null && bridge.getWebView().canGoBack()) {
                    bridge.getWebView().goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * The action extra is removed before the token check so the same intent cannot trigger it
     * twice. Only a token matching CallNotifications.token shows the activity over the lock screen
     * on API 27+, cancels the notification and forwards "answer".
     */
    private void handleCallIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra(CallNotifications.EXTRA_ACTION);
        if (action == null) return;
        intent.removeExtra(CallNotifications.EXTRA_ACTION);
        if (!CallNotifications.token(this).equals(intent.getStringExtra(CallNotifications.EXTRA_TOKEN))) return;
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        CallNotifications.cancelIncoming(this);
        if ("answer".equals(action)) {
            ElvomexPhonePlugin.dispatchAction(this, "answer");
        }
    }

    /**
     * Undoes the lock-screen flags; callState calls it once a call ends.
     */
    static void releaseLockScreen(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(false);
            activity.setTurnScreenOn(false);
        }
    }
}
