/*
 * Tests the SDK activity against a server process with five accounts, started once for the class.
 * Each test creates a fresh OemActivity, points its gateway setting at the server and records
 * every listener callback as a short string in events. Asynchronous results go into results, and
 * the helpers idle the main looper until an expected entry shows up. The flows cover login
 * statuses, last-login retry, guest login and quit; registration, password recovery and phone
 * verification using SMS codes read from the server's output; binding and deleting devices;
 * configs; messages; sharing; and the checks the Java side makes before anything is sent.
 */
package com.lorvelin.cat110appsdk;

import static com.lorvelin.cat110.ServerProcess.idleFor;
import static com.lorvelin.cat110.ServerProcess.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorvelin.cat110.HttpRunner;
import com.lorvelin.cat110.ServerProcess;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HttpRunner.class)
public class SdkTest {
    /** an SDK customer's activity */
    public static class OemActivity extends Cat110SDKActivity {
    }

    /**
     * Shared by all tests. Most tests use an account of their own, so a device bound in one test
     * does not change another test's counts.
     */
    private static ServerProcess server;
    private OemActivity sdk;
    /**
     * Entries look like "status <status> <refuseReason>" or name the callback, so tests can wait
     * for an exact line.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerProcess("oem:alice:pw", "oem:bob:pw", "oem:carol:pw", "oem:dave:pw", "oem:erin:pw");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        sdk = Robolectric.buildActivity(OemActivity.class).create().get();
        // Login reads this setting, so calling setGateway before a login changes which server it
        // reaches.
        setGateway(server.gateway());
        sdk.setEventListener(new Cat110SDKActivity.OnEventListener() {
            public void onConnectionStatusChanged(int status, String reason, int refuseReason, long flag) {
                events.add("status " + status + " " + refuseReason);
            }
            public void onRefreshDeviceList() { events.add("devices"); }
            public void onRefreshConfigList() { events.add("configs"); }
            public void onRefreshMsgList() { events.add("msgs"); }
            public void onRefreshConfigItem(long pid, String configName) { events.add("config " + pid + " " + configName); }
            public void onRefreshMsgCount() { events.add("count"); }
            public void onRefreshLoginName(String loginName) { events.add("name " + loginName); }
            public void onInitComplete() { events.add("init"); }
            public void onLocalDataPrepared() { events.add("local"); }
            public void onQuit() { events.add("quit"); }
        });
    }

    private void setGateway(String gateway) {
        sdk.getSharedPreferences("settings", 0).edit().putString("gateway", gateway).commit();
    }

    private void login(String user, String password, String status) throws Exception {
        // Cleared first so that a status left by an earlier login cannot satisfy this wait.
        events.clear();
        sdk.login("oem", user, password, null);
        idleUntil(() -> events.contains(status));
    }

    private Object result() throws Exception {
        idleUntil(() -> !results.isEmpty());
        // Takes the oldest entry, so calls made one after another get their results in order.
        return results.remove(0);
    }

    private void startBind(String ssid) {
        events.clear();
        sdk.startBind(ssid, "wifi-pass", new Cat110SDKActivity.OnBindStatusListener() {
            public void onCountdown(int remainingSeconds) { events.add("countdown " + remainingSeconds); }
            public void onDeviceConnectedWithRouter() { events.add("connected"); }
            public void onBindResult(int result) { results.add(result); }
        });
    }

    /** binds a new device through the stand-in pairing device; returns its pid */
    private long bind(String ssid) throws Exception {
        startBind(ssid);
        // 0 is a successful bind. The device's configs are refreshed after the result, so the wait
        // for configs comes before the device is read.
        assertEquals(0, result());
        idleUntil(() -> events.contains("configs"));
        // A newly bound device is the last entry in the device list.
        return sdk.getDeviceItem(sdk.getDeviceCount() - 1).pid;
    }

    @Test
    public void sessionLoginTryLastLoginGuestAndQuit() throws Exception {
        // An unknown user gets status 3 with refuse reason 2, and a wrong password gets status 2;
        // only a full login reaches init.
        login("nobody", "pw", "status 3 2");
        login("alice", "wrong", "status 2 0");
        login("alice", "pw", "init");
        assertTrue(events.containsAll(java.util.Arrays.asList("status 1 0", "name alice", "devices", "configs", "count", "local")));

        sdk.tryLastLogin((result, tried) -> results.add(result + " " + tried));
        // After a successful login the retry is tried and reports 0.
        assertEquals("0 true", result());
        events.clear();
        sdk.quit();
        idleUntil(() -> events.contains("quit"));
        sdk.tryLastLogin((result, tried) -> results.add(result + " " + tried));
        assertEquals("2 false", result()); // quit forgets the last login

        events.clear();
        sdk.loginAsGuest("oem");
        idleUntil(() -> events.contains("init"));
        // The first event after a guest login is the same success status that a named login gives.
        assertEquals("status 1 0", events.get(0));
    }

    @Test
    public void lostServerDisconnectsAndNoServerTimesOut() throws Exception {
        // A server of its own, so stopping it leaves the class's server running for the other
        // tests.
        ServerProcess own = new ServerProcess("oem:alice:pw");
        setGateway(own.gateway());
        login("alice", "pw", "init");
        // This bind is left waiting on the connection when the server goes away.
        startBind("lost");
        own.stop();
        idleUntil(() -> events.contains("status 5 0"));
        assertEquals(sdk.RESULT_TIMEOUT_OR_FAILED, result()); // the bind that waited on the connection
        login("alice", "pw", "status 4 0");
        sdk.tryLastLogin((result, tried) -> results.add(result + " " + tried));
        // There is still a last login to try, but trying it fails, so the result is 1.
        assertEquals("1 true", result());
    }

    @Test
    public void accountRegisterFindpassModifyVerifyAndBind() throws Exception {
        sdk.loginAsGuest("oem");
        sdk.sendAccountRegister("frank", "", (result, queryId, secs, phase) -> results.add(queryId));
        // The send returns a query id; the matching submit needs that id and the code that the
        // server printed for the user.
        long queryId = (Long) result();
        sdk.submitAccountRegister("frank", "pw1", queryId, "wrong", (result, uid) -> results.add(result));
        assertEquals(sdk.RESULT_ERRCHECKCODE, result());
        sdk.submitAccountRegister("frank", "pw1", queryId, server.takeSmsCode("frank"), (result, uid) -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        sdk.sendAccountRegister("frank", "", (result, id, secs, phase) -> results.add(result));
        // Registering a name that now exists is refused.
        assertEquals(sdk.RESULT_EXIST, result());

        sdk.sendFindpass("frank", "", (result, id, secs, phase) -> results.add(id));
        queryId = (Long) result();
        sdk.submitFindpass("frank", "pw2", queryId, server.takeSmsCode("frank"), result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        sdk.sendVerifymobile("frank", "", (result, id, secs, phase) -> results.add(id));
        queryId = (Long) result();
        sdk.submitVerifymobile("frank", queryId, server.takeSmsCode("frank"), result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());

        login("frank", "pw2", "init");
        sdk.modifyPassword("pw1", "pw3", result -> results.add(result));
        // The old password is checked: pw1 is no longer current after the recovery set pw2.
        assertEquals(sdk.RESULT_FAILED, result());
        sdk.modifyPassword("pw2", "pw3", result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        sdk.sendPhoneNumBind("frank", "", (result, id, secs, phase) -> results.add(id));
        queryId = (Long) result();
        sdk.submitPhoneNumBind("frank", queryId, server.takeSmsCode("frank"), result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        // Logging in with pw3 shows that the password change was stored on the server.
        login("frank", "pw3", "init");
    }

    @Test
    public void devicesBindStopBindAndDeleteBind() throws Exception {
        login("bob", "pw", "init");
        long pid = bind("home");
        // The countdown runs from 3 to 1 before the device reports that it is connected to the
        // router.
        assertTrue(events.containsAll(java.util.Arrays.asList("countdown 3", "countdown 2", "countdown 1", "connected", "devices")));
        assertEquals(1, sdk.getDeviceCount());
        assertEquals(0, sdk.getDeviceItem(0).nativeIndex);

        sdk.startBind("other", "", new Cat110SDKActivity.OnBindStatusListener() {
            public void onCountdown(int remainingSeconds) { events.add("countdown again"); }
            public void onDeviceConnectedWithRouter() { }
            // A stopped bind must never report, so this listener fails the test if it is called.
            public void onBindResult(int result) { fail("stopped bind gave a result"); }
        });
        idleUntil(() -> events.contains("countdown again"));
        sdk.stopBind();
        // Longer than the three-second countdown, so a late result from the stopped bind would
        // have arrived.
        idleFor(4000); // past the end of the countdown

        events.clear();
        sdk.deleteBind(pid, 0, result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        idleUntil(() -> events.contains("devices"));
        // The delete is confirmed by the result and then by a refreshed, empty device list.
        assertEquals(0, sdk.getDeviceCount());
    }

    @Test
    public void configsListedAndUpdated() throws Exception {
        login("carol", "pw", "init");
        // The SSID given to the bind becomes the device's name config, emoji included.
        long pid = bind("garage 🚪 east");
        assertEquals("garage 🚪 east", sdk.findConfigValue(pid, "name")); // standard UTF-8 both ways
        assertEquals("0", sdk.findConfigValue(pid, "armed"));
        sdk.updateConfig(pid, "armed", "1", result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        // A config update reports the changed config's pid and name through the listener.
        assertTrue(events.contains("config " + pid + " armed"));
        assertEquals("1", sdk.findConfigValue(pid, "armed"));
    }

    @Test
    public void commandsGiveMessagesToReadAndDelete() throws Exception {
        login("dave", "pw", "init");
        long pid = bind("shed");
        for (int i = 1; i <= 3; i++) sdk.sendCommandToDevice(pid, 0, "armed", "" + i, result -> results.add(result));
        // Three commands are queued before any result is read, and each call gets a result of its
        // own.
        for (int i = 1; i <= 3; i++) assertEquals(sdk.RESULT_OK, result()); // each queued call its own result
        sdk.queryMsgList(0, 9, (count, list) -> results.add(list));
        Cat110SDKActivity.MsgItem[] msgs = (Cat110SDKActivity.MsgItem[]) result();
        assertEquals("armed=3", msgs[0].content); // newest first
        assertEquals("armed=1", msgs[2].content);
        // Messages start unread, with a read time of 0.
        assertEquals(0, msgs[0].readTime);

        // MsgIdAndServerTime is an inner class, so it is created through the activity instance.
        Cat110SDKActivity.MsgIdAndServerTime[] first = {sdk.new MsgIdAndServerTime()};
        first[0].msgId = msgs[0].msgId;
        first[0].serverTime = msgs[0].serverTime;
        sdk.markMsgsAsRead(first, result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        // A range from 0 to 0 still returns the newest message as the first item.
        sdk.queryMsgList(0, 0, (count, list) -> results.add(list[0].readTime));
        assertTrue((Long) result() > 0);
        sdk.deleteMsgs(first, result -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        sdk.queryMsgList(0, 9, (count, list) -> results.add(count));
        // The count left after deleting one of the three messages.
        assertEquals(2, result());
    }

    @Test
    public void sharedDeviceReachesTheInvitee() throws Exception {
        login("erin", "pw", "init");
        long pid = bind("porch");
        sdk.sendShareInvitation("alice", (result, queryId, secs) -> results.add(queryId));
        long queryId = (Long) result();
        // The SMS code goes to the invitee, so the code is read under the invitee's name.
        sdk.appendShareInvitation(pid, 0, "alice", queryId, server.takeSmsCode("alice"), (result, secs) -> results.add(result));
        assertEquals(sdk.RESULT_OK, result());
        sdk.queryDeviceShareList(pid, (count, shares) -> results.add(shares[0].dispName));
        assertEquals("alice", result());

        login("alice", "pw", "init");
        // The invitee's first device is the shared one.
        assertEquals(pid, sdk.getDeviceItem(0).pid);
    }

    @Test
    public void errorPathsTheJavaSideChecks() throws Exception {
        for (String[] args : new String[][] {{null, "u", "p"}, {"oem", "", "p"}, {"oem", "u", ""}}) {
            try {
                // A null app id, an empty user name and an empty password are each rejected before
                // anything is sent.
                sdk.login(args[0], args[1], args[2], null);
                fail("illegal login accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        setGateway("127.0.0.1:1"); // nothing listens there
        login("alice", "pw", "status 4 0");
        sdk.markMsgsAsRead(new Cat110SDKActivity.MsgIdAndServerTime[0], result -> results.add(result));
        // With no connection the callback has already run by the time the call returns, so no wait
        // is needed.
        assertEquals(sdk.RESULT_TIMEOUT_OR_FAILED, results.remove(0)); // no connection: not sent

        setGateway(server.gateway());
        sdk.loginAsGuest("oem");
        idleUntil(() -> events.contains("init"));
        sdk.markMsgsAsRead(new Cat110SDKActivity.MsgIdAndServerTime[0], result -> results.add("first " + result));
        sdk.markMsgsAsRead(new Cat110SDKActivity.MsgIdAndServerTime[0], result -> results.add("twin " + result));
        // An identical call made while the first is still in flight fails at once, so its result
        // arrives first.
        assertEquals("twin " + sdk.RESULT_TIMEOUT_OR_FAILED, result()); // its twin is still in flight
        assertEquals("first " + sdk.RESULT_UNAUTH, result()); // a guest may not
        sdk.queryMsgList(0, 9, (count, list) -> results.add("list " + count));
        login("alice", "pw", "init"); // replaces the connection that the query waits on
        // Replacing the connection ends the pending query, which then reports a count of 0.
        assertEquals("list 0", result());
    }
}
