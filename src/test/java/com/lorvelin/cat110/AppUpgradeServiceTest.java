/*
 * Drives the upgrade service under Robolectric against a local HttpServer on a free loopback port,
 * started anew for each test. One path serves a packaged archive, one holds its first request open
 * until released and answers later ones with 404, and any other path gets the server's own 404
 * because no context matches it. Each test starts the service with an intent carrying a title, a
 * URL and short marker texts, then idles the main looper until a toast shows a marker. It then
 * checks the notification, any install activity, whether the service stopped itself, and how many
 * archive requests reached the server.
 */
package com.lorvelin.cat110;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpRunner.class)
public class AppUpgradeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Both archive handlers count into this, and the tests read it to prove that a kept file or a
     * cancelled request led to no further download.
     */
    private final AtomicInteger apkRequests = new AtomicInteger();
    /**
     * Holds the first request on the slow path until tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // external storage is "removed" in Robolectric until set as a device would have it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Read once, so every response sends the same bytes with an exact length; the first test's
        // second start installs the copy saved from this download.
        final byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_")); // aapt-built from the manifest
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            apkRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.createContext("/slow.apk", exchange -> { // answers once released; a second request (a retry) 404
            // The increment comes first, so the first request sees 1 and waits, and a retry sees 2
            // or more and gets 404 at once.
            if (apkRequests.incrementAndGet() > 1) {
                exchange.sendResponseHeaders(404, -1);
            } else try {
                // No headers are sent while it waits, so the service's download stays blocked on
                // the response until release is counted down.
                release.await();
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool()); // a retry is answered while the first request waits
        server.start();
    }

    @After
    public void tearDown() {
        // Counted down before the stop so that a handler still held on the slow path returns and
        // its thread can end.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AppUpgradeService> start(ServiceController<AppUpgradeService> controller, String path) {
        // Each text extra gets a short marker value, so the tests can compare toasts and
        // notification texts with it directly; the progress text is a format whose %d takes the
        // percentage.
        Intent intent = new Intent(app, AppUpgradeService.class)
                .putExtra("downloadTitle", "Cat110 2.0").putExtra("downloadUrl", url(path))
                .putExtra("lang_app_upgrade_download_sucess", "success").putExtra("lang_app_upgrade_download_fail", "fail")
                .putExtra("lang_app_upgrade_download_already", "already").putExtra("lang_app_upgrade_download_start", "start")
                .putExtra("lang_app_upgrade_download_downloading", "%d%%").putExtra("lang_app_upgrade_download_complete", "complete");
        return controller.withIntent(intent).startCommand(0, 1);
    }

    private static void waitFor(String toast) throws InterruptedException {
        ServerProcess.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsThenInstallsAndInstallsAKeptApkAtOnce() throws Exception {
        ServiceController<AppUpgradeService> controller = start(Robolectric.buildService(AppUpgradeService.class).create(), "/app.apk");
        // The notification is already posted when startCommand returns, before any bytes have
        // arrived.
        Notification shown = shadowOf(notifications).getNotification(AppUpgradeService.mNotificationId);
        assertEquals("start", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        waitFor("success");
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The file is saved under external storage with the URL's file name; this works because
        // setUp marked the storage as mounted.
        assertTrue(installer.getData().getPath().endsWith("/cat110/download/app.apk"));
        assertNull(shadowOf(notifications).getNotification(AppUpgradeService.mNotificationId));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // a new start finds the APK already downloaded and installs it without a download
        ServiceController<AppUpgradeService> again = start(Robolectric.buildService(AppUpgradeService.class).create(), "/app.apk");
        assertEquals(installer.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(shadowOf(again.get()).isStoppedBySelf());
        // Still one request, because the second instance found the file that the first download
        // left.
        assertEquals(1, apkRequests.get());
    }

    @Test
    public void failedDownloadShowsFailAndTheSameStartTriesAgain() throws Exception {
        // a kept APK of another package (Android's framework-res) is not installed: the start downloads
        File kept = new File(Environment.getExternalStorageDirectory(), "cat110/download/missing.apk");
        kept.getParentFile().mkdirs();
        Files.copy(Paths.get("/usr/share/android-framework-res/framework-res.apk"), kept.toPath());
        // No context matches this path, so the server answers 404 and the download fails.
        ServiceController<AppUpgradeService> controller = start(Robolectric.buildService(AppUpgradeService.class).create(), "/missing.apk");
        waitFor("fail");
        Notification shown = shadowOf(notifications).getNotification(AppUpgradeService.mNotificationId);
        // Unlike a success, a failure keeps the notification and changes its text to the fail
        // marker.
        assertEquals("fail", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedActivity());

        start(controller, "/missing.apk");
        // Waits for a second fail toast, because the newest toast already reads fail from the
        // first attempt.
        ServerProcess.idleUntil(() -> ShadowToast.shownToastCount() == 2 && "fail".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void tappingTheNotificationCancelsTheDownload() throws Exception {
        // Built before any download runs because create() idles the main looper. Run after the
        // cancel, that idling would show the queued fail toast, which has no text.
        AppUpgradeService restarted = Robolectric.buildService(AppUpgradeService.class).create().get(); // see the end
        ServiceController<AppUpgradeService> controller = start(Robolectric.buildService(AppUpgradeService.class).create(), "/slow.apk");
        ServerProcess.idleUntil(() -> apkRequests.get() == 1);
        start(controller, "/slow.apk");
        // A start while a download runs only shows the already marker; the held request is still
        // the only one.
        assertEquals("already", ShadowToast.getTextOfLatestToast());
        PendingIntent tap = shadowOf(notifications).getNotification(AppUpgradeService.mNotificationId).contentIntent;
        Intent cancel = shadowOf(tap).getSavedIntent();
        assertEquals("true", cancel.getStringExtra("cancel"));

        // onStartCommand without idling the main looper after it: the stopped download queues its "fail" toast,
        // whose text the tap intent does not carry; a device shows it empty, Robolectric's Toast throws on null.
        controller.get().onStartCommand(cancel, 0, 2); // returns once the download thread has ended
        assertNull(shadowOf(notifications).getNotification(AppUpgradeService.mNotificationId));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(1, apkRequests.get()); // the stopped request is not sent again

        // a tap after the process was killed and restarted reaches a new instance (made first: create() idles)
        restarted.onStartCommand(cancel, 0, 1);
        // The cancel intent makes an instance stop itself even when it has no download running.
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
