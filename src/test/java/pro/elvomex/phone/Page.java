package pro.elvomex.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: starts MainActivity on a device with a WebView, posts calls through
 * Capacitor's bridge as the page does, and keeps every reply that comes back to the page.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final List<JSONObject> replies = new ArrayList<>();
    private final ShadowWebView webView;
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private final Map<String, String> listeners = new HashMap<>();
    private int callbacks;
    private String seen;

    Page() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        DeviceKeyStore.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = shadowOf(bridge.getWebView());
        settle();
    }

    /** Posts one call as the page does; returns its reply, or null when none came (a listener). */
    JSONObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"ElvomexPhone\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin thread runs calls in turn: once this runs, the call has been handled.
        CountDownLatch handled = new CountDownLatch(1);
        bridge.execute(handled::countDown);
        handled.await(10, TimeUnit.SECONDS);
        settle();
        for (JSONObject reply : replies) {
            if (id.equals(reply.getString("callbackId"))) return reply;
        }
        return null;
    }

    /** The data of the reply to one call. */
    JSONObject data(String method, String options) throws Exception {
        return call(method, options).getJSONObject("data");
    }

    /** Listens to an event as the page does. */
    void listen(String event) throws Exception {
        call("addListener", "{\"eventName\":\"" + event + "\"}");
        listeners.put(String.valueOf(callbacks), event);
    }

    /** That field of each event of that name that reached the page, in order. */
    List<String> events(String event, String field) throws Exception {
        settle();
        List<String> found = new ArrayList<>();
        for (JSONObject reply : replies) {
            if (event.equals(listeners.get(reply.getString("callbackId")))) {
                found.add(reply.getJSONObject("data").getString(field));
            }
        }
        return found;
    }

    /** Runs the main looper one task at a time, keeping each script sent to the page. */
    void settle() throws Exception {
        collect();
        while (!looper.isIdle()) {
            looper.runOneTask();
            collect();
        }
    }

    /** Lets device time pass in small steps, so that no reply is missed. */
    void advance(long millis) throws Exception {
        settle();
        for (long step = 0; step < millis; step += 100) {
            looper.idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            collect();
        }
    }

    private void collect() throws Exception {
        String script = webView.getLastEvaluatedJavascript();
        if (script == null || script == seen) return;
        seen = script;
        if (script.startsWith("window.Capacitor.fromNative(")) {
            replies.add(new JSONObject(script.substring(28, script.length() - 1)));
        }
    }

    void close() {
        controller.pause().stop().destroy();
        Ringer.stop();
        ElvomexConnectionService.end();
    }
}
