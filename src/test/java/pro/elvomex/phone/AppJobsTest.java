package pro.elvomex.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @After public void close() {
        if (page != null) page.close();
    }

    private String error(String method, String options) throws Exception {
        JSONObject reply = page.call(method, options);
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test public void backGoesBackInTheWebViewOrMovesTheTaskToTheBack() throws Exception {
        page = new Page();
        shadowOf(page.bridge.getWebView()).setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page.bridge.getWebView()).getGoBackInvocations());
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        shadowOf(page.bridge.getWebView()).setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertFalse(page.activity.isFinishing());
    }

    @Test public void requestPermissionsAsksOnlyForWhatIsMissing() throws Exception {
        page = new Page();
        ShadowActivity activity = shadowOf(page.activity);
        page.call("requestPermissions", "{}");
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO },
                activity.getLastRequestedPermission().requestedPermissions);
        page.call("requestPermissions", "{\"camera\":true}");
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA }, activity.getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        ShadowActivity.PermissionsRequest last = activity.getLastRequestedPermission();
        page.call("requestPermissions", "{}");
        assertSame(last, activity.getLastRequestedPermission());
    }

    @Test public void getStateReadsTheDevice() throws Exception {
        page = new Page();
        JSONObject state = page.data("getState", "{}");
        assertEquals("1.0.0", state.getString("version"));
        assertFalse(state.getBoolean("microphone"));
        assertTrue(state.getBoolean("notifications"));
        assertTrue(state.getBoolean("ringChannel"));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        NotificationChannel ring = nm.getNotificationChannel(CallNotifications.CH_CALLS);
        ring.setImportance(NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(ring);
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        state = page.data("getState", "{}");
        assertTrue(state.getBoolean("microphone"));
        assertTrue(state.getBoolean("camera"));
        assertFalse(state.getBoolean("notifications"));
        assertFalse(state.getBoolean("ringChannel"));
        assertTrue(state.getBoolean("backgroundRestricted"));
        assertTrue(state.getBoolean("batteryExempt"));
    }

    @Test public void credentialsAreStoredEncrypted() throws Exception {
        page = new Page();
        page.call("saveCredentials", "{\"username\":\"alice\",\"password\":\"s3cret\"}");
        JSONObject loaded = page.data("loadCredentials", "{}");
        assertEquals("alice", loaded.getString("username"));
        assertEquals("s3cret", loaded.getString("password"));
        assertFalse(app.getSharedPreferences("elvomex.secure", 0).getAll().toString().contains("s3cret"));

        page.call("clearCredentials", "{}");
        assertEquals(0, page.data("loadCredentials", "{}").length());
        DeviceKeyStore.uninstall();
        assertEquals("Stockage sécurisé indisponible",
                error("saveCredentials", "{\"username\":\"alice\",\"password\":\"s3cret\"}"));
    }

    @Test public void accountsMigrateFromTheSingleAccountAndHaveALimit() throws Exception {
        page = new Page();
        assertEquals("[]", page.data("loadAccounts", "{}").getString("accounts"));
        page.call("saveCredentials", "{\"username\":\"alice\",\"password\":\"s3cret\"}");
        JSONArray migrated = new JSONArray(page.data("loadAccounts", "{}").getString("accounts"));
        assertEquals(1, migrated.length());
        assertEquals("alice", migrated.getJSONObject(0).getString("username"));

        String accounts = "[{\"username\":\"bob\",\"password\":\"pw\"}]";
        page.call("saveAccounts", new JSONObject().put("accounts", accounts).toString());
        assertEquals(accounts, page.data("loadAccounts", "{}").getString("accounts"));
        assertEquals(0, page.data("loadCredentials", "{}").length());
        assertEquals("Trop de comptes",
                error("saveAccounts", new JSONObject().put("accounts", "x".repeat(20_001)).toString()));
    }

    @Test public void themeColoursTheBars() throws Exception {
        page = new Page();
        Window window = page.activity.getWindow();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
        page.call("setTheme", "{\"dark\":true,\"background\":\"#102030\"}");
        page.settle();
        assertEquals(Color.parseColor("#102030"), window.getStatusBarColor());
        assertEquals(Color.parseColor("#102030"), window.getNavigationBarColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        page.call("setTheme", "{\"dark\":false}");
        page.settle();
        assertEquals(Color.parseColor("#F6F6F3"), window.getNavigationBarColor());
        assertTrue(bars.isAppearanceLightNavigationBars());
        page.call("setTheme", "{\"dark\":true}");
        page.settle();
        assertEquals(Color.parseColor("#121615"), window.getStatusBarColor());
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test public void keepAliveIsRememberedAndRestarted() throws Exception {
        page = new Page();
        page.call("setKeepAlive", "{\"enabled\":true}");
        Intent started = nextService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, started).create();
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(started, 0, 1));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(CallNotifications.ID_SERVICE, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("service", shown.getChannelId());
        assertTrue(page.data("getState", "{}").getBoolean("keepAlive"));

        page.close();
        page = new Page();
        assertEquals(KeepAliveService.class.getName(), nextService().getComponent().getClassName());
        page.call("setKeepAlive", "{\"enabled\":false}");
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(page.data("getState", "{}").getBoolean("keepAlive"));
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void settingsShortcutsOpenTheirScreens() throws Exception {
        page = new Page();
        String uri = "package:" + app.getPackageName();
        page.call("openSettings", "{\"what\":\"notifications\"}");
        Intent opened = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.call("openSettings", "{\"what\":\"fullscreen\"}");
        opened = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened.getAction());
        assertEquals(uri, opened.getDataString());
        page.call("openSettings", "{\"what\":\"app\"}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());
        page.call("requestBatteryExemption", "{}");
        opened = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
        assertEquals(uri, opened.getDataString());
    }

    private void completeDownload(int status) throws Exception {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        long id = shadowOf(dm).getRequestCount() - 1;
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        page.settle();
    }

    @Test public void updateIsCheckedDownloadedAndInstalled() throws Exception {
        page = new Page();
        page.listen("update");
        String url = "{\"url\":\"https://updates.example/elvomex.apk\"}";
        assertEquals("Adresse de mise à jour refusée", error("installUpdate", "{\"url\":\"https://evil.example/x.apk\"}"));
        assertTrue(page.data("installUpdate", url).getBoolean("needsPermission"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertFalse(page.data("installUpdate", url).getBoolean("needsPermission"));
        completeDownload(DownloadManager.STATUS_SUCCESSFUL);
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://pro.elvomex.phone.fileprovider/updates/elvomex-update.apk", install.getDataString());

        page.data("installUpdate", url);
        shadowOf(app).clearNextStartedActivities();
        completeDownload(DownloadManager.STATUS_FAILED);
        assertNull(nextActivity());
        assertEquals(List.of("downloaded", "failed"),
                page.events("update", "state"));
    }

    @Test public void networkChangesReachThePage() throws Exception {
        page = new Page();
        page.listen("network");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            callback.onAvailable(ShadowNetwork.newInstance(2));
            callback.onLost(ShadowNetwork.newInstance(2));
        }
        assertEquals(List.of("changed", "lost"),
                page.events("network", "state"));
    }
}
