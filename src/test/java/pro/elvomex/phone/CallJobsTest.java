package pro.elvomex.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private Page page;

    @After public void close() {
        if (page != null) page.close();
    }

    private Notification incoming() {
        return shadowOf(notifications).getNotification(CallNotifications.ID_INCOMING);
    }

    private List<String> actions() throws Exception {
        return page.events("callAction", "action");
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The OS's part: delivers the activity intent that a notification's PendingIntent started. */
    private void open(PendingIntent intent) throws Exception {
        intent.send();
        page.controller.newIntent(shadowOf(app).getNextStartedActivity());
        page.settle();
    }

    @Test public void incomingRingsInForegroundAndPausingShowsTheNotification() throws Exception {
        page = new Page();
        page.call("incoming", "{\"caller\":\"Bob\"}");
        assertTrue(Ringer.isRinging());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(ElvomexPhonePlugin.prefs(app).getLong("sipIncomingAt", 0) > 0);
        assertNull(incoming());

        page.controller.pause();
        assertFalse(Ringer.isRinging());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        Notification shown = incoming();
        assertEquals("Bob", title(shown));
        assertEquals("calls", shown.getChannelId());
        assertTrue((shown.flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test public void incomingTitleIsShortenedOrFallsBack() throws Exception {
        page = new Page();
        page.controller.pause();
        page.call("incoming", "{\"caller\":\"" + "😀".repeat(60) + "\"}");
        assertFalse(Ringer.isRinging());
        assertEquals("😀".repeat(47) + "…", title(incoming()));
        page.call("incoming", "{\"caller\":\"\"}");
        assertEquals("Appel entrant", title(incoming()));
    }

    @Test public void notificationActionsReachThePage() throws Exception {
        page = new Page();
        page.listen("callAction");
        page.controller.pause();

        page.call("incoming", "{\"caller\":\"Bob\"}");
        page.controller.newIntent(new Intent(app, MainActivity.class).putExtra(CallNotifications.EXTRA_ACTION, "answer"));
        page.settle();
        assertNotNull(incoming());
        assertEquals(List.of(), actions());
        open(incoming().contentIntent);
        assertNull(incoming());
        assertEquals(List.of(), actions());

        page.call("incoming", "{\"caller\":\"Bob\"}");
        open(incoming().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertNull(incoming());
        assertEquals(List.of("answer"), actions());

        page.call("incoming", "{\"caller\":\"Bob\"}");
        incoming().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        page.settle();
        assertNull(incoming());
        assertEquals(List.of("answer", "decline"), actions());
    }

    @Test public void answerWithoutListenerIsKeptOnceForGetState() throws Exception {
        page = new Page();
        PendingIntent answer = CallNotifications.openApp(app, "answer", 4);
        open(answer);
        assertTrue(page.data("getState", "{}").getBoolean("pendingAnswer"));
        assertFalse(page.data("getState", "{}").getBoolean("pendingAnswer"));

        open(answer);
        page.advance(45_000);
        assertFalse(page.data("getState", "{}").getBoolean("pendingAnswer"));
    }

    @Test public void callSessionStartsAndEndsServiceTelecomAndLocks() throws Exception {
        page = new Page();
        page.listen("callAction");
        open(CallNotifications.openApp(app, "show", 1));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        page.call("callState", "{\"state\":\"active\",\"peer\":\"Bob\"}");

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        ServiceController<CallService> service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(CallNotifications.ID_ONGOING, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Bob", title(ongoing));
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());

        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        Connection connection = shadowOf(telecom).allowOutgoingCall(shadowOf(telecom).getLastOutgoingCall());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertEquals("Bob", connection.getCallerDisplayName());

        ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent.class).send();
        page.settle();
        assertEquals(List.of("hangup"), actions());

        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        page.call("callState", "{\"state\":\"ended\"}");
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(shadowOf(page.activity).getShowWhenLocked());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(cpu.isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test public void telecomEventsReachThePage() throws Exception {
        page = new Page();
        page.listen("callAction");
        page.listen("cellular");
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        page.call("callState", "{\"state\":\"active\",\"peer\":\"Bob\"}");
        Connection connection = shadowOf(telecom).allowOutgoingCall(shadowOf(telecom).getLastOutgoingCall());
        connection.onHold();
        assertEquals(Connection.STATE_HOLDING, connection.getState());
        connection.onUnhold();
        connection.onDisconnect();
        page.call("callState", "{\"state\":\"active\",\"peer\":\"Bob\"}");
        shadowOf(telecom).allowOutgoingCall(shadowOf(telecom).getLastOutgoingCall()).onAbort();
        assertEquals(List.of("active", "none"), page.events("cellular", "state"));
        assertEquals(List.of("hangup", "hangup"), actions());

        page.call("callState", "{\"state\":\"active\",\"peer\":\"Bob\"}");
        page.call("callState", "{\"state\":\"ended\"}");
        Connection late = shadowOf(telecom).allowOutgoingCall(shadowOf(telecom).getLastOutgoingCall());
        assertEquals(Connection.STATE_DISCONNECTED, late.getState());
    }

    @Test public void cellularWatchFollowsTheAudioMode() throws Exception {
        page = new Page();
        page.listen("cellular");
        page.call("callState", "{\"state\":\"active\",\"peer\":\"Bob\"}");
        page.advance(2000);
        audio.setMode(AudioManager.MODE_IN_CALL);
        page.advance(1000);
        assertTrue(page.data("getState", "{}").getBoolean("otherCall"));
        audio.setMode(AudioManager.MODE_RINGTONE);
        page.advance(1000);
        audio.setMode(AudioManager.MODE_NORMAL);
        page.advance(3000);
        assertEquals(List.of("active", "ringing", "none"), page.events("cellular", "state"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(page.data("getState", "{}").getBoolean("otherCall"));
    }

    @Test public void speakerOnAndOff() throws Exception {
        page = new Page();
        AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), speaker));
        page.call("setSpeaker", "{\"on\":true}");
        assertEquals(speaker, audio.getCommunicationDevice());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        page.call("setSpeaker", "{\"on\":false}");
        assertNull(audio.getCommunicationDevice());
    }

    private static void push(Map<String, String> data) {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
    }

    private static String now(long secondsAgo) {
        return String.valueOf(System.currentTimeMillis() / 1000 - secondsAgo);
    }

    @Test public void callPushShowsTheCallUnlessStaleOrCancelled() {
        push(Map.of("type", "call", "call", "c1", "name", "Alice", "caller", "0601", "at", now(31)));
        assertNull(incoming());
        push(Map.of("type", "call", "call", "c1", "name", "Alice", "caller", "0601", "at", now(2)));
        assertEquals("Alice · 0601", title(incoming()));
        push(Map.of("type", "cancel", "call", "c1"));
        assertNull(incoming());
        push(Map.of("type", "call", "call", "c1", "name", "Alice", "at", now(2)));
        assertNull(incoming());
    }

    @Test public void pushTokenAndLoadedAppWaitingForTheInvite() throws Exception {
        page = new Page();
        Robolectric.buildService(PushService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", page.data("getState", "{}").getString("pushToken"));
        page.controller.pause();
        page.call("incoming", "{\"caller\":\"Bob\"}");
        notifications.cancelAll();
        push(Map.of("type", "call", "call", "c2", "caller", "Bob", "at", now(0)));
        assertNull(incoming());
    }
}
