/*
 * Bridges a calling app's web layer to Android. JavaScript calls the @PluginMethod entry points to
 * read device state, store credentials, report call progress, route audio, color the system bars,
 * open settings screens and download an update package. The last loaded instance is kept in a
 * static field so the activity and services can push events to JavaScript, or leave a timestamped
 * pendingAnswer in shared preferences when no listener exists. An active call starts a one-second
 * poll of the audio mode that detects a competing cellular call; ending the call or destroying the
 * plugin stops it. Keys such as keepAlive, pushToken, pushCall and sipIncomingAt in the PREFS file
 * are shared with the push service.
 */
package pro.elvomex.phone;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "ElvomexPhone")
public class ElvomexPhonePlugin extends Plugin {

    /**
     * SharedPreferences file name used by every class here through prefs(); changing it would
     * leave stored keys such as pushToken and keepAlive behind in the old file.
     */
    static final String PREFS = "elvomex";

    /**
     * Most recently loaded instance, static so code without a plugin reference can reach
     * JavaScript listeners; handleOnDestroy clears it only while it still points at the dying
     * instance, so a newer instance is not wiped.
     */
    private static ElvomexPhonePlugin active;
    /**
     * Caller label of the call now ringing, kept so handleOnPause can turn an in-app ring into a
     * notification; set by incoming and cleared by callState.
     */
    private static String ringingCaller;
    /**
     * Default network last reported available; null until the first callback, so the first
     * onAvailable is recorded without emitting a change.
     */
    private Network network;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Posts the cellular poll on the main looper every 1000 ms until its runnable is removed.
     */
    private final Handler cellularHandler = new Handler(Looper.getMainLooper());
    private Runnable cellularTick;
    /**
     * Last state seen by the poll, "none", "ringing" or "active"; an event is emitted only when a
     * tick sees a different value.
     */
    private String cellular = "none";
    /**
     * True between handleOnResume and handleOnPause; incoming uses it to choose between ringing
     * in-app and showing a notification.
     */
    private static boolean foreground;

    /**
     * Registers this instance, restarts the keep-alive service if it was enabled earlier, asks for
     * missing notification and microphone permissions without the camera, then starts following
     * the default network.
     */
    @Override
    public void load() {
        active = this;
        Context context = getContext();
        if (prefs(context).getBoolean("keepAlive", false)) {
            KeepAliveService.start(context);
        }
        askPermissions(false);
        watchNetwork(context);
    }

    /**
     * Requests only permissions not yet granted, so a fully granted app triggers no dialog;
     * POST_NOTIFICATIONS is a runtime permission only from API 33. With no activity attached
     * nothing is requested.
     */
    private void askPermissions(boolean camera) {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33 && missing(Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing(Manifest.permission.RECORD_AUDIO)) missing.add(Manifest.permission.RECORD_AUDIO);
        if (camera && missing(Manifest.permission.CAMERA)) missing.add(Manifest.permission.CAMERA);
        if (!missing.isEmpty() && getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), missing.toArray(new String[0]), 41);
        }
    }

    /**
     * Resolves at once without waiting for the user's choice; the outcome shows up later in
     * getState's microphone and camera fields.
     */
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        askPermissions(Boolean.TRUE.equals(call.getBoolean("camera", false)));
        call.resolve();
    }

    /**
     * PushService uses this to decide whether to wait for a SIP INVITE before ringing from a push.
     */
    static boolean loaded() { return active != null; }

    /**
     * A switch from one default network to another emits "changed" and losing the tracked network
     * emits "lost"; loss of any other network is ignored. Registration errors are swallowed,
     * leaving network events silent. The callback is kept for unregistering in handleOnDestroy.
     */
    private void watchNetwork(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        try {
            cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network id) {
                    // Example: onAvailable(A) first only records A; a later onAvailable(B) emits
                    // "changed"; onAvailable(B) again emits nothing.
                    boolean changed = network != null && !network.equals(id);
                    network = id;
                    if (changed) emitNetwork("changed");
                }
                @Override
                public void onLost(Network id) {
                    if (id.equals(network)) emitNetwork("lost");
                }
            });
        } catch (Exception ignored) {}
    }

    private void emitNetwork(String state) {
        JSObject data = new JSObject();
        data.put("state", state);
        notifyListeners("network", data);
    }

    /**
     * Infers a cellular call from the global audio mode: MODE_IN_CALL gives "active",
     * MODE_RINGTONE gives "ringing", and every other mode, including MODE_IN_COMMUNICATION set by
     * setSpeaker, gives "none". Static so getState can use it without a running poll.
     */
    static String cellularState(Context context) {
        AudioManager am = context.getSystemService(AudioManager.class);
        if (am == null) return "none";
        int mode = am.getMode();
        if (mode == AudioManager.MODE_IN_CALL) return "active";
        if (mode == AudioManager.MODE_RINGTONE) return "ringing";
        return "none";
    }

    /**
     * Stops any earlier poll first, so repeated calls leave one tick running from a fresh "none"
     * baseline; each tick reposts itself until stopCellularWatch removes it.
     */
    private void watchCellular(Context context) {
        stopCellularWatch();
        cellular = "none";
        cellularTick = new Runnable() {
            @Override public void run() {
                String state = cellularState(context);
                if (!state.equals(cellular)) {
                    // When the other call ends the app's audio mode is restored to
                    // MODE_IN_COMMUNICATION, and on API 26+ the connection service is told the
                    // call resumed.
                    if ("none".equals(state)) {
                        AudioManager am = context.getSystemService(AudioManager.class);
                        if (am != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        if (Build.VERSION.SDK_INT >= 26) ElvomexConnectionService.resumed();
                    }
                    cellular = state;
                    JSObject data = new JSObject();
                    data.put("state", state);
                    // The third argument has Capacitor keep the event until a listener consumes
                    // it, so a web side that registers late still receives it.
                    notifyListeners("cellular", data, true);
                }
                cellularHandler.postDelayed(this, 1000);
            }
        };
        cellularHandler.postDelayed(cellularTick, 1000);
    }

    /**
     * Pushes a state through the active instance and does nothing when no plugin is loaded; it
     * does not update the poll's cellular baseline.
     */
    static void emitCellular(String state) {
        ElvomexPhonePlugin plugin = active;
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("state", state);
        plugin.notifyListeners("cellular", data, true);
    }

    /**
     * Works when no poll is running, and resets the baseline so a later watch starts from "none".
     */
    private void stopCellularWatch() {
        if (cellularTick != null) cellularHandler.removeCallbacks(cellularTick);
        cellularTick = null;
        cellular = "none";
    }

    private boolean missing(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * With a callAction listener present the action goes to JavaScript and any stored
     * pendingAnswer is removed, since the web side now handles it. Without one, only "answer" is
     * kept, as a timestamp for getState; other actions are dropped.
     */
    static void dispatchAction(Context context, String action) {
        if (active != null && active.hasListeners("callAction")) {
            JSObject data = new JSObject();
            data.put("action", action);
            active.notifyListeners("callAction", data, true);
            prefs(context).edit().remove("pendingAnswer").apply();
        } else if ("answer".equals(action)) {
            prefs(context).edit().putLong("pendingAnswer", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Builds one snapshot for the web layer. pendingAnswer is removed while it is read, so it
     * reports true at most once. The token refresh runs after resolving, so a new token appears
     * only in a later getState.
     */
    @PluginMethod
    public void getState(PluginCall call) {
        Context context = getContext();
        long answered = prefs(context).getLong("pendingAnswer", 0);
        prefs(context).edit().remove("pendingAnswer").apply();
        PowerManager pm = context.getSystemService(PowerManager.class);
        JSObject result = new JSObject();
        result.put("version", appVersion(context));
        result.put("pushToken", prefs(context).getString("pushToken", ""));
        result.put("keepAlive", prefs(context).getBoolean("keepAlive", false));
        // A stored answer counts only if under 45 seconds old: stored 50,000 ms ago gives false,
        // and an absent key (0) gives false.
        result.put("pendingAnswer", answered > 0 && System.currentTimeMillis() - answered < 45000);
        result.put("batteryExempt", pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName()));
        result.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The full-screen intent check exists only from API 34; earlier versions report true.
        result.put("fullScreen", Build.VERSION.SDK_INT < 34 || (nm != null && nm.canUseFullScreenIntent()));
        result.put("microphone", !missing(Manifest.permission.RECORD_AUDIO));
        result.put("camera", !missing(Manifest.permission.CAMERA));
        ActivityManager am = context.getSystemService(ActivityManager.class);
        // isBackgroundRestricted exists from API 28; older versions report false.
        result.put("backgroundRestricted", Build.VERSION.SDK_INT >= 28 && am != null && am.isBackgroundRestricted());
        result.put("ringChannel", CallNotifications.ringChannelEnabled(context));
        result.put("otherCall", !"none".equals(cellularState(context)));
        call.resolve(result);
        PushService.refreshToken(context);
    }

    /**
     * Any failure reading package info yields an empty string.
     */
    private static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Returns both fields only when both are stored, otherwise an empty object, so the web side
     * never gets a username without a password.
     */
    @PluginMethod
    public void loadCredentials(PluginCall call) {
        JSObject result = new JSObject();
        String username = SecureStore.get(getContext(), "username");
        String password = SecureStore.get(getContext(), "password");
        if (username != null && password != null) {
            result.put("username", username);
            result.put("password", password);
        }
        call.resolve(result);
    }

    /**
     * Missing arguments are stored as empty strings; any storage exception becomes one rejection,
     * which can follow a successful username write.
     */
    @PluginMethod
    public void saveCredentials(PluginCall call) {
        try {
            SecureStore.put(getContext(), "username", call.getString("username", ""));
            SecureStore.put(getContext(), "password", call.getString("password", ""));
            call.resolve();
        } catch (Exception error) {
            call.reject("Stockage sécurisé indisponible");
        }
    }

    @PluginMethod
    public void clearCredentials(PluginCall call) {
        SecureStore.clear(getContext());
        call.resolve();
    }

    // All accounts are stored together as one JSON string.
    @PluginMethod
    public void loadAccounts(PluginCall call) {
        // The accounts field is always a JSON array string, "[]" when neither the accounts key nor
        // the older username/password pair exists. A migrated pair is not written back; the old
        // keys stay until saveAccounts succeeds.
        JSObject result = new JSObject();
        String json = SecureStore.get(getContext(), "accounts");
        if (json == null) {
            // Migration from the single-account storage keys.
            String username = SecureStore.get(getContext(), "username");
            String password = SecureStore.get(getContext(), "password");
            if (username != null && password != null) {
                try {
                    // For example, a stored pair u and p becomes
                    // [{"username":"u","password":"p"}].
                    json = new JSONArray()
                        .put(new JSONObject()
                            .put("username", username)
                            .put("password", password))
                        .toString();
                } catch (JSONException ignored) {}
            }
        }
        result.put("accounts", json == null ? "[]" : json);
        call.resolve(result);
    }

    @PluginMethod
    public void saveAccounts(PluginCall call) {
        // The string is stored as given, without parsing; only its length is checked, and anything
        // over 20,000 characters is rejected before writing.
        String json = call.getString("accounts", "[]");
        if (json.length() > 20_000) {
            call.reject("Trop de comptes");
            return;
        }
        try {
            // If this put throws, the removals below are skipped, so the old keys remain available
            // to loadAccounts' migration.
            SecureStore.put(getContext(), "accounts", json);
            // Drop the single-account keys.
            SecureStore.remove(getContext(), "username");
            SecureStore.remove(getContext(), "password");
            call.resolve();
        } catch (Exception error) {
            call.reject("Stockage sécurisé indisponible");
        }
    }

    /**
     * Removes pushCall and stamps sipIncomingAt, which PushService polls so a push for the same
     * call does not ring a second time. In the foreground the ring plays in-app through Ringer.
     */
    @PluginMethod
    public void incoming(PluginCall call) {
        ringingCaller = call.getString("caller", "");
        prefs(getContext()).edit()
            .remove("pushCall")
            .putLong("sipIncomingAt", System.currentTimeMillis())
            .apply();
        if (foreground) {
            Ringer.start(getContext());
        } else {
            // In the background the incoming call is shown as a notification.
            CallNotifications.showIncoming(getContext(), ringingCaller);
        }
        call.resolve();
    }

    /**
     * Asks again for missing permissions on every return to the foreground, so one revoked in
     * settings is requested again.
     */
    @Override
    protected void handleOnResume() {
        foreground = true;
        askPermissions(false);
    }

    /**
     * An in-app ring cannot continue once the app leaves the foreground, so it is stopped and
     * replaced by the incoming notification for the same caller.
     */
    @Override
    protected void handleOnPause() {
        foreground = false;
        if (Ringer.isRinging()) {
            Ringer.stop();
            CallNotifications.showIncoming(getContext(), ringingCaller);
        }
    }

    /**
     * Every report clears the incoming notification and ringing caller. "active" starts the call
     * service, the connection service on API 26+, and the cellular poll; any other value,
     * including none, stops the poll, ends the connection, resets audio routing and mode to
     * MODE_NORMAL, stops the call service and drops the lock-screen flags on the UI thread.
     */
    @PluginMethod
    public void callState(PluginCall call) {
        Context context = getContext();
        CallNotifications.cancelIncoming(context);
        ringingCaller = null;
        if ("active".equals(call.getString("state"))) {
            CallService.start(context, call.getString("peer", ""));
            if (Build.VERSION.SDK_INT >= 26) {
                ElvomexConnectionService.start(context, call.getString("peer", ""));
            }
            watchCellular(context);
        } else {
            stopCellularWatch();
            if (Build.VERSION.SDK_INT >= 26) ElvomexConnectionService.end();
            AudioManager am = context.getSystemService(AudioManager.class);
            if (am != null) {
                // clearCommunicationDevice exists from API 31; older versions only reset the mode.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                am.setMode(AudioManager.MODE_NORMAL);
            }
            CallService.stop(context);
            if (getActivity() instanceof MainActivity) {
                getActivity().runOnUiThread(
                    () -> MainActivity.releaseLockScreen((MainActivity) getActivity()));
            }
        }
        call.resolve();
    }

    /**
     * Sets MODE_IN_COMMUNICATION before routing. On API 31+ "on" picks the first built-in speaker
     * among the communication devices and leaves routing unchanged if none is listed, while "off"
     * clears the chosen device; older versions use setSpeakerphoneOn.
     */
    @PluginMethod
    public void setSpeaker(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        AudioManager am = getContext().getSystemService(AudioManager.class);
        if (am == null) { call.resolve(); return; }
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            if (on) {
                for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        am.setCommunicationDevice(device);
                        break;
                    }
                }
            } else {
                am.clearCommunicationDevice();
            }
        } else {
            am.setSpeakerphoneOn(on);
        }
        call.resolve();
    }

    /**
     * One color paints both status and navigation bars; background overrides the default picked by
     * dark, and light bar icons are requested only when dark is false. The change runs on the UI
     * thread after the call has resolved.
     */
    @PluginMethod
    public void setTheme(PluginCall call) {
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", false));
        String color = call.getString("background", dark ? "#121615" : "#F6F6F3");
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            int bars = Color.parseColor(color);
            window.setStatusBarColor(bars);
            window.setNavigationBarColor(bars);
            WindowInsetsControllerCompat controls =
                new WindowInsetsControllerCompat(window, window.getDecorView());
            controls.setAppearanceLightStatusBars(!dark);
            controls.setAppearanceLightNavigationBars(!dark);
        });
        call.resolve();
    }

    /**
     * The choice is saved before starting or stopping the service, so load restarts it on the next
     * launch.
     */
    @PluginMethod
    public void setKeepAlive(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        prefs(getContext()).edit().putBoolean("keepAlive", on).apply();
        if (on) KeepAliveService.start(getContext());
        else KeepAliveService.stop(getContext());
        call.resolve();
    }

    /**
     * what selects the screen: "notifications" on API 26+, "fullscreen" on API 34+, and anything
     * else, or those values on older versions, opens app details. Launch errors are ignored and
     * the call always resolves.
     */
    @PluginMethod
    public void openSettings(PluginCall call) {
        String what = call.getString("what", "app");
        String packageName = getContext().getPackageName();
        Intent intent;
        if ("notifications".equals(what) && Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else if ("fullscreen".equals(what) && Build.VERSION.SDK_INT >= 34) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + packageName));
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName));
        }
        try { getActivity().startActivity(intent); } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * The user's answer is not returned here; getState's batteryExempt shows it later.
     */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
        } catch (Exception ignored) {}
        call.resolve();
    }

    /**
     * Only URLs with the fixed update prefix are accepted. Without install permission on API 26+
     * it opens the unknown-sources screen and resolves needsPermission true without downloading,
     * so the web side must call again. Otherwise it resolves needsPermission false as soon as the
     * download is queued and reports completion through "update" events.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        Context context = getContext();
        String url = call.getString("url", "");
        if (!url.startsWith("https://updates.example/")) {
            call.reject("Adresse de mise à jour refusée");
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            try {
                getActivity().startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName())));
            } catch (Exception ignored) {}
            JSObject result = new JSObject();
            result.put("needsPermission", true);
            call.resolve(result);
            return;
        }
        try {
            File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apk = new File(directory, "elvomex-update.apk");
            // Any earlier download at the same path is deleted before the new one is queued.
            if (apk.exists()) apk.delete();
            DownloadManager dm = context.getSystemService(DownloadManager.class);
            long id = dm.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setTitle("Mise à jour Elvomex")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(apk)));
            // ACTION_DOWNLOAD_COMPLETE is sent for every download, so the receiver filters by id
            // and unregisters itself once its own download finishes.
            ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                    boolean ok = false;
                    // Success needs a result row whose status is STATUS_SUCCESSFUL; a missing row
                    // or any query error counts as failed.
                    try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                        ok = cursor != null && cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                                == DownloadManager.STATUS_SUCCESSFUL;
                    } catch (Exception ignored) {}
                    JSObject progress = new JSObject();
                    progress.put("state", ok ? "downloaded" : "failed");
                    notifyListeners("update", progress);
                    if (!ok) return;
                    // The installer gets a content URI from the package's FileProvider with a read
                    // grant; NEW_TASK is needed because it starts from the receiver's context.
                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
                    Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { ctx.startActivity(install); } catch (Exception ignored) {}
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
               ContextCompat.RECEIVER_EXPORTED);
            JSObject result = new JSObject();
            result.put("needsPermission", false);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Téléchargement impossible");
        }
    }

    /**
     * Stops the poll and unregisters the network callback; active is cleared only if it still
     * refers to this instance.
     */
    @Override
    protected void handleOnDestroy() {
        if (active == this) active = null;
        stopCellularWatch();
        ConnectivityManager cm = getContext().getSystemService(ConnectivityManager.class);
        if (cm != null && networkCallback != null) {
            try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {}
        }
    }
}
