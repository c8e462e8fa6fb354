/*
 * Tests the notify service through its binder interface against one server process shared by the
 * class, which holds two accounts. Each test builds a fresh service and obtains its binder from
 * onBind. Devices are bound through an SDK activity that needs the gateway setting, which is then
 * removed so that the service's own write of it shows when push has connected. Tests switch push
 * on or off through pushCondChanged and send alarm lines to the server's stdin. They then idle the
 * main looper until notifications, media players, settings or home-event records change.
 */
package com.lorvelin.cat110;

import static com.lorvelin.cat110.ServerProcess.idleFor;
import static com.lorvelin.cat110.ServerProcess.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.lorvelin.cat110appsdk.Cat110SDKActivity;
import com.lorvelin.cat110appsdk.SdkTest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HttpRunner.class)
public class NotifyServiceTest {
    /**
     * Static, so that one process serves every test; the accounts it was started with are the only
     * ones that can log in.
     */
    private static ServerProcess server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Thread-safe, since callbacks add to it while polling lambdas read and remove from it.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private ServiceController<Cat110NotifyService> controller;
    private ICat110NotifyService binder;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerProcess("oem:gina:pw", "oem:hank:pw");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        int alarm = app.getResources().getIdentifier("alarm", "raw", app.getPackageName());
        // Registers the raw alarm resource's URI with the shadow media player, giving it a
        // duration of 100 and no preparation delay, so the service's player can be prepared and
        // started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + alarm),
                new ShadowMediaPlayer.MediaInfo(100, 0)); // the alarm sound as the device has it
        startService();
    }

    @After
    public void tearDown() {
        controller.destroy(); // returns once the background thread has ended
    }

    private void startService() {
        controller = Robolectric.buildService(Cat110NotifyService.class).create();
        // The service is used only through the AIDL binder from onBind, in the same way a client
        // process would reach it.
        binder = ICat110NotifyService.Stub.asInterface(controller.get().onBind(new Intent()));
    }

    /**
     * Id 1 is the id that showNotify is called with later in these tests.
     */
    private Notification shown() {
        return shadowOf(notifications).getNotification(1);
    }

    /** a device of user's, bound through the SDK, which then stays logged in */
    private Cat110SDKActivity userWithDevice(String user) throws Exception {
        SdkTest.OemActivity sdk = Robolectric.buildActivity(SdkTest.OemActivity.class).create().get();
        // Set only for the SDK's login and bind, then removed, so that a later value can only come
        // from the service.
        settings.edit().putString("gateway", server.gateway()).commit();
        sdk.login("oem", user, "pw", null);
        sdk.startBind("home 🏠", "", new Cat110SDKActivity.OnBindStatusListener() {
            public void onCountdown(int remainingSeconds) { }
            public void onDeviceConnectedWithRouter() { }
            public void onBindResult(int result) { results.add(result); }
        });
        // Waits for any bind result first, then for the device list, since the device shows up
        // after the result.
        idleUntil(() -> !results.isEmpty());
        idleUntil(() -> sdk.getDeviceCount() == 1);
        settings.edit().remove("gateway").commit();
        return sdk;
    }

    @Test
    public void pushShowsMessagesAndAlarmsUntilAllRead() throws Exception {
        Cat110SDKActivity sdk = userWithDevice("gina");
        long pid = sdk.getDeviceItem(0).pid;
        binder.pushCondChanged(1, 1, server.gateway(), "gina", "pw", "oem", 0);
        idleUntil(() -> server.gateway().equals(settings.getString("gateway", ""))); // the gateway line is kept

        sdk.sendCommandToDevice(pid, 0, "armed", "1", result -> { });
        idleUntil(() -> shown() != null);
        assertEquals("home 🏠", shown().extras.getString(Notification.EXTRA_TITLE));
        // The message that the command creates becomes the notification: the device name is the
        // title and "name=value" is the text.
        assertEquals("armed=1", shown().extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown().defaults & Notification.DEFAULT_SOUND) != 0);

        final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Collects each player as it is created, so the newest one is the sound of the newest
        // alarm.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        server.command("alarm " + pid + " intruder");
        idleUntil(() -> "intruder".equals(shown().extras.getString(Notification.EXTRA_TEXT)));
        MediaPlayer sound = players.get(players.size() - 1);
        assertTrue(sound.isPlaying());

        // dismissing the notification starts the service, whose onStart stops the looping sound
        shadowOf(app).clearStartedServices();
        shown().deleteIntent.send();
        // The PendingIntent's start reaches the application only after the main looper runs.
        ShadowLooper.idleMainLooper();
        // Hands that intent to the same running instance, as Android would do for a service that
        // is already started.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertFalse(sound.isPlaying());

        // Returns true even though no sound with this name is bundled.
        assertTrue(controller.get().showNotify(1, "home 🏠", "siren", "siren")); // no such sound bundled
        assertEquals("siren", shown().extras.getString(Notification.EXTRA_TEXT));
        server.command("alarm " + pid + " again");
        idleUntil(() -> players.get(players.size() - 1).isPlaying());
        // Marking all messages read removes the notification and stops the looping player.
        binder.pushAllRead();
        assertNull(shown());
        assertFalse(players.get(players.size() - 1).isPlaying());
        idleUntil(() -> {
            // The bind result stays at index 0, so the query's product lands at index 1. It is
            // nonzero only once all three newest messages have a read time on the server.
            sdk.queryMsgList(0, 2, (count, list) -> results.add(list[0].readTime * list[1].readTime * list[2].readTime));
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return results.size() > 1 && !results.remove(1).equals(0L);
        });

        controller.destroy();
        settings.edit().remove("gateway").commit();
        startService(); // with push off: no Push as the service before it
        // A service started with no saved push settings never connects, so the gateway stays
        // unset.
        idleFor(1000);
        assertNull(settings.getString("gateway", null));
    }

    @Test
    public void noPushWhenDisabledOrRefusedAndPushFromSavedSettings() throws Exception {
        long pid = userWithDevice("hank").getDeviceItem(0).pid;
        // With the second flag at 0 the alarm named disabled shows nothing. The call with the
        // wrong password is refused, so its alarm also shows nothing.
        binder.pushCondChanged(1, 0, server.gateway(), "hank", "pw", "oem", 0);
        server.command("alarm " + pid + " disabled");
        binder.pushCondChanged(1, 1, server.gateway(), "hank", "wrong", "oem", 0);
        server.command("alarm " + pid + " refused");
        idleFor(2000);
        assertNull(shown());

        controller.destroy();
        // The saved gateway uses the localhost form, so it differs from server.gateway() until a
        // connection rewrites it.
        settings.edit().putString("push_enabled", "1").putString("gateway", "localhost:" + server.port)
                .putString("last_login_username", "hank").putString("last_login_password", "pw").putString("app_id", "oem").commit();
        startService(); // LoadConfig
        idleUntil(() -> server.gateway().equals(settings.getString("gateway", ""))); // connected: the server's line
        server.command("alarm " + pid + " saved");
        idleUntil(() -> shown() != null && "saved".equals(shown().extras.getString(Notification.EXTRA_TEXT)));
    }

    @Test
    public void homeEventsFollowTheScansOfTheTrigger() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        binder.registerCallback(new ICat110Activity.Stub() {
            public void homeEventRecordChanged() { heard.add("records"); }
            public void homeEventTaggedChanged() { heard.add("taggeds"); }
            public void homeEventScanResultChanged() { heard.add("scan"); }
        });
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // One BSSID is in the trigger list and one is not, so the results can tell the matched
        // entry apart from the full scan.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("aa:bb:cc:dd:ee:01"), scan("aa:bb:cc:dd:ee:99")));
        binder.pushCondChanged(1, 1, server.gateway(), "gina", "pw", "oem", 0);
        idleUntil(() -> server.gateway().equals(settings.getString("gateway", "")));

        binder.pushHomeTriggerChanged("aa:bb:cc:dd:ee:01,aa:bb:cc:dd:ee:02");
        idleUntil(() -> heard.containsAll(Arrays.asList("scan", "taggeds", "records"))
                && controller.get().getHomeEventRecords().matches("\\d+,1;"));
        assertEquals(1, binder.pushGetHomeEventStatus());
        assertTrue(binder.pushGetHomeEventScanResults().contains("\"bssid\":\"aa:bb:cc:dd:ee:99\""));
        assertEquals("aa:bb:cc:dd:ee:01", binder.pushGetHomeEventTaggeds());

        // the rescan a minute later no longer sees home
        heard.clear();
        shadowOf(wifi).setScanResults(Arrays.asList(scan("aa:bb:cc:dd:ee:99")));
        // Advancing the looper's clock by a minute runs the rescan, which appends a record with
        // state 0.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        idleUntil(() -> controller.get().getHomeEventRecords().matches("\\d+,1;\\d+,0;"));
        assertEquals("", binder.pushGetHomeEventTaggeds());

        // An empty trigger list turns home events off: the status goes to 0 and the stored scan
        // results are cleared.
        binder.pushHomeTriggerChanged("");
        ShadowLooper.idleMainLooper();
        assertEquals(0, binder.pushGetHomeEventStatus());
        assertEquals("", binder.pushGetHomeEventScanResults());
        binder.pushCondChanged(1, 1, server.gateway(), "hank", "pw", "oem", 0);
        // After pushCondChanged switches accounts, the records are those of the new account, which
        // has none.
        idleUntil(() -> controller.get().getHomeEventRecords().isEmpty()); // hank's own records
    }

    /**
     * Only the BSSID is matched against the trigger; the SSID and signal level just make a
     * complete result.
     */
    private static ScanResult scan(String bssid) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "net";
        result.level = -50;
        return result;
    }

    @Test
    public void serviceLifeAlarmElapsedTimeAndActiveMe() throws Exception {
        settings.edit().putString("push_enabled", "1").commit();
        controller.withIntent(new Intent(app, Cat110NotifyService.class)).startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // Robolectric's clock does not move between these calls, so the alarm lies exactly 120 s
        // after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 120 * 1000, alarm.triggerAtTime);

        assertEquals(0, binder.pushGetServiceElapsedSeconds());
        binder.pushCondChanged(1, 1, server.gateway(), "gina", "pw", "oem", 0);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Reads 0 before push starts, then counts looper time, so idling for 5 s gives exactly 5.
        assertEquals(5, binder.pushGetServiceElapsedSeconds());

        binder.activeMe();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Cat110Activity.class.getName(), started.getComponent().getClassName());
        // The service is not an activity, so the activity it starts needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
