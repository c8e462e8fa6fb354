// Stand-in for the Cat110 cloud server (and its SMS sender and the devices it talks to), for running and testing
// the client on this machine. State lives in memory. Start: java stubs/server/Cat110Server.java [port]
// [oemCert:user:password[:device...] ...] (port 8110 by default, 0 for a free one; the named devices are the
// user's from the start). It prints each such device's pid, "listening on <port>", every SMS it would send as
// "SMS <username> <code>", and reads "alarm <pid> <text>" lines on stdin: device pid raises an alarm. Protocol: TCP, UTF-8, one message a line, fields separated by TAB. SDK connections send requests and
// get java... event lines; push connections (Push user pass appId ...) get gateway, notify, records and taggeds.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cat110Server {
    static final int OK = 0, FAILED = 1, NOTFOUND = 2, EXIST = 3, ERRCHECKCODE = 6, UNAUTH = 7, EXPIRED = 8;
    static final int CODE_VALID_SECS = 300;
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final List<Device> devices = new ArrayList<>();
    static final Map<Long, Code> codes = new HashMap<>();
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static final Random random = new Random();
    static long nextId = 1001;

    // what a request answers when it fails: its result event, %d the result code
    static final Map<String, String> FAILURES = new HashMap<>();
    static {
        String[][] failures = {
            {"QueryMsgList", "javaBeginMsgList\njavaEndMsgList"},
            {"MarkMsgsAsRead", "javaMarkMsgsAsReadResult\t%d"}, {"DeleteMsgs", "javaDeleteMsgsResult\t%d"},
            {"QueryDeviceShareList", "javaBeginDeviceShareList\njavaEndDeviceShareList"},
            {"SendShareInvitation", "javaSendShareInvitation\t%d\t0\t0"},
            {"AppendShareInvitation", "javaAppendShareInvitation\t%d\t0"},
            {"SendAccountRegister", "javaSendAccountRegister\t%d\t0\t0\t0"},
            {"SubmitAccountRegister", "javaSubmitAccountRegister\t%d\t0"},
            {"SendFindpass", "javaSendFindpass\t%d\t0\t0\t0"}, {"SubmitFindpass", "javaSubmitFindpass\t%d"},
            {"ModifyPassword", "javaModifyPassword\t%d"},
            {"SendVerifymobile", "javaSendVerifymobile\t%d\t0\t0\t0"}, {"SubmitVerifymobile", "javaSubmitVerifymobile\t%d"},
            {"SendPhoneNumBind", "javaSendPhoneNumBind\t%d\t0\t0\t0"}, {"SubmitPhoneNumBind", "javaSubmitPhoneNumBind\t%d"},
            {"SendCommandToDevice", "javaSendCommandToDeviceResult\t%d"}, {"StartBind", "javaBindResult\t%d"},
            {"DeleteBind", "javaDeleteBindResult\t%d"}, {"UpdateConfig", "javaUpdateConfigResult\t%d"},
        };
        for (String[] f : failures) FAILURES.put(f[0], f[1]);
    }
    static final List<String> GUEST_REQUESTS = List.of("SendAccountRegister", "SubmitAccountRegister", "SendFindpass",
            "SubmitFindpass", "SendVerifymobile", "SubmitVerifymobile");

    static class Account {
        String oem, user, pass, phone = "";
        long uid;
        // home events, from the push connection: trigger = comma list of home BSSIDs
        String trigger = "", connectedBssid = "", taggeds = "", records = "";
        List<String> scanned = new ArrayList<>();
        boolean atHome;
        final List<Msg> msgs = new ArrayList<>(); // newest first
    }

    static class Device {
        long pid;
        Account owner;
        final List<Account> sharers = new ArrayList<>();
        final Map<String, String> configs = new LinkedHashMap<>();

        List<Account> access() {
            List<Account> all = new ArrayList<>(sharers);
            all.add(0, owner);
            return all;
        }
    }

    static class Msg {
        long msgId, serverTime, pid, postTime, alarmId, readTime;
        String content;
        int level;
    }

    static class Code {
        String user, code;
        long expires;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    static Account account(String oem, String user) {
        return accounts.get(oem + "\t" + user);
    }

    static Account addAccount(String oem, String user, String pass) {
        Account a = new Account();
        a.oem = oem;
        a.user = user;
        a.pass = pass;
        a.uid = nextId++;
        accounts.put(oem + "\t" + user, a);
        return a;
    }

    // a new device of owner's, as the pairing device becomes one
    static Device addDevice(Account owner, String name) {
        Device d = new Device();
        d.pid = nextId++;
        d.owner = owner;
        d.configs.put("name", name);
        d.configs.put("armed", "0");
        devices.add(d);
        return d;
    }

    static List<Device> devicesOf(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) if (d.access().contains(a)) list.add(d);
        return list;
    }

    static Device device(Account a, String pid) {
        for (Device d : devicesOf(a)) if (String.valueOf(d.pid).equals(pid)) return d;
        return null;
    }

    // a new code for user, sent by SMS; it makes the user's earlier codes old
    static long newCode(String user) {
        for (Code c : codes.values()) if (c.user.equals(user)) c.expires = 0;
        Code c = new Code();
        c.user = user;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = now() + CODE_VALID_SECS;
        long queryId = nextId++;
        codes.put(queryId, c);
        print("SMS " + user + " " + c.code);
        return queryId;
    }

    static int checkCode(String user, String queryId, String code) {
        Code c = codes.get(Long.parseLong(queryId));
        if (c == null || !c.user.equals(user) || !c.code.equals(code)) return ERRCHECKCODE;
        if (now() >= c.expires) return EXPIRED;
        codes.remove(Long.parseLong(queryId));
        return OK;
    }

    // a device logs a message: every user with access gets it
    static void newMessage(Device d, String content, int level) {
        long id = nextId++;
        for (Account a : d.access()) {
            Msg m = new Msg();
            m.msgId = id;
            m.serverTime = m.postTime = now();
            m.pid = d.pid;
            m.content = content;
            m.level = level;
            m.alarmId = level > 0 ? id : 0;
            a.msgs.add(0, m);
            for (Session s : sessions) {
                if (s.account != a) continue;
                if (s.push) {
                    s.send("notify", 1, d.configs.get("name"), content, level > 0 ? "alarm" : "default");
                } else {
                    s.send("javaOnRefreshMsgList");
                    s.send("javaOnRefreshMsgCount");
                }
            }
        }
    }

    // taggeds = the trigger's BSSIDs in the latest scan; at home = taggeds or connected to one of them
    static void homeChanged(Account a) {
        List<String> trigger = new ArrayList<>();
        for (String bssid : a.trigger.toLowerCase().split(",")) if (!bssid.trim().isEmpty()) trigger.add(bssid.trim());
        List<String> taggeds = new ArrayList<>(trigger);
        taggeds.retainAll(a.scanned);
        boolean atHome = !taggeds.isEmpty() || trigger.contains(a.connectedBssid.toLowerCase());
        if (!String.join(",", taggeds).equals(a.taggeds)) {
            a.taggeds = String.join(",", taggeds);
            for (Session s : sessions) if (s.account == a && s.push) s.send("taggeds", a.taggeds);
        }
        if (atHome != a.atHome) {
            a.atHome = atHome;
            a.records += now() + "," + (atHome ? 1 : 0) + ";";
            for (Session s : sessions) if (s.account == a && s.push) s.send("records", a.records);
        }
    }

    static void refreshLists(Account a) {
        for (Session s : sessions) {
            if (s.account == a && !s.push) {
                s.sendDeviceList();
                s.sendConfigList();
            }
        }
    }

    static class Session implements Runnable {
        final Socket socket;
        final PrintWriter out;
        Account account;
        String oem = "";
        boolean push;
        Thread bind;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        synchronized void send(Object... fields) {
            StringBuilder line = new StringBuilder();
            for (Object f : fields) {
                if (line.length() > 0) line.append('\t');
                line.append(String.valueOf(f).replaceAll("[\t\r\n]", " "));
            }
            out.print(line + "\n");
            out.flush();
        }

        synchronized void sendRaw(String lines) {
            out.print(lines + "\n");
            out.flush();
        }

        void sendDeviceList() {
            send("javaBeginDeviceList");
            int index = 0;
            for (Device d : devicesOf(account)) send("javaAppendDevice", d.pid, index++, 1, 1, 0);
            send("javaEndDeviceList");
            send("javaOnRefreshDeviceList");
        }

        void sendConfigList() {
            send("javaBeginConfigList");
            for (Device d : devicesOf(account))
                for (Map.Entry<String, String> c : d.configs.entrySet()) send("javaAppendConfig", d.pid, c.getKey(), c.getValue());
            send("javaEndConfigList");
            send("javaOnRefreshConfigList");
        }

        void fail(String request, int result) {
            String failure = FAILURES.get(request);
            if (failure != null) sendRaw(String.format(failure, result));
        }

        public void run() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (LOCK) {
                        if (!handle(line.split("\t", -1))) break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                print("session ended: " + e);
            } finally {
                sessions.remove(this);
                bind = null;
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        // false ends the connection
        boolean handle(String[] f) {
            String request = f[0];
            if (request.equals("Login")) {
                oem = f[1];
                Account a = account(f[1], f[2]);
                if (a == null) {
                    send("javaOnConnectionStatusChanged", 3, "", 2, 2);
                } else if (!a.pass.equals(f[3])) {
                    send("javaOnConnectionStatusChanged", 2, "", 0, 2);
                } else {
                    account = a;
                    send("javaOnConnectionStatusChanged", 1, "", 0, 2);
                    send("javaOnRefreshLoginName", a.user);
                    sendDeviceList();
                    sendConfigList();
                    send("javaOnRefreshMsgCount");
                    send("javaOnLocalDataPrepared");
                    send("javaOnInitComplete");
                }
                return true;
            }
            if (request.equals("LoginAsGuest")) {
                oem = f[1];
                account = null;
                send("javaOnConnectionStatusChanged", 1, "", 0, 2);
                send("javaOnInitComplete");
                return true;
            }
            if (request.equals("Quit")) {
                send("javaOnQuit");
                return false;
            }
            if (request.equals("Ping")) {
                return true;
            }
            if (request.equals("Push")) {
                Account a = account(f[3], f[1]);
                if (a == null || !a.pass.equals(f[2])) return false;
                account = a;
                push = true;
                send("gateway", socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
                send("records", a.records);
                send("taggeds", a.taggeds);
                return true;
            }
            if (push) {
                switch (request) {
                case "HomeTriggerChanged":
                    account.trigger = f[1];
                    break;
                case "ConnectedBssidChanged":
                    account.connectedBssid = f[1];
                    break;
                case "ScanChanged":
                    account.scanned.clear();
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"bssid\":\"([^\"]*)\"").matcher(f[1]);
                    while (m.find()) account.scanned.add(m.group(1).toLowerCase());
                    break;
                case "PushAllRead":
                    for (Msg msg : account.msgs) if (msg.readTime == 0) msg.readTime = now();
                    break;
                }
                homeChanged(account);
                return true;
            }
            if (account == null && !GUEST_REQUESTS.contains(request)) {
                fail(request, UNAUTH);
                return true;
            }
            int result = request(f);
            if (result != OK) fail(request, result);
            return true;
        }

        // the requests of a user (or, for GUEST_REQUESTS, of a guest); a failure's code is returned
        int request(String[] f) {
            Device d;
            Account a;
            long queryId;
            int r;
            switch (f[0]) {
            case "QueryMsgList":
                send("javaBeginMsgList");
                for (long i = Math.max(0, Long.parseLong(f[1])); i <= Long.parseLong(f[2]) && i < account.msgs.size(); i++) {
                    Msg m = account.msgs.get((int) i);
                    send("javaAppendMsgItem", m.msgId, m.serverTime, m.pid, m.postTime, m.content, m.level, m.alarmId, m.readTime);
                }
                send("javaEndMsgList");
                return OK;
            case "MarkMsgsAsRead":
            case "DeleteMsgs":
                for (String item : f[1].split(";")) {
                    if (item.isEmpty()) continue;
                    String[] idAndTime = item.split(",");
                    for (Msg m : new ArrayList<>(account.msgs)) {
                        if (String.valueOf(m.msgId).equals(idAndTime[0])) {
                            if (f[0].equals("DeleteMsgs")) account.msgs.remove(m);
                            else m.readTime = now();
                        }
                    }
                }
                send(f[0].equals("DeleteMsgs") ? "javaDeleteMsgsResult" : "javaMarkMsgsAsReadResult", OK);
                send("javaOnRefreshMsgCount");
                return OK;
            case "QueryDeviceShareList":
                if ((d = device(account, f[1])) == null) return NOTFOUND;
                send("javaBeginDeviceShareList");
                for (int i = 0; i < d.sharers.size(); i++) send("javaAppendDeviceShare", i, d.sharers.get(i).user);
                send("javaEndDeviceShareList");
                return OK;
            case "SendShareInvitation":
                if (account(oem, f[1]) == null) return NOTFOUND;
                send("javaSendShareInvitation", OK, newCode(f[1]), CODE_VALID_SECS);
                return OK;
            case "AppendShareInvitation":
                if ((d = device(account, f[1])) == null || d.owner != account) return FAILED;
                if ((a = account(oem, f[3])) == null) return NOTFOUND;
                if ((r = checkCode(f[3], f[4], f[5])) != OK) return r;
                if (!d.access().contains(a)) d.sharers.add(a);
                send("javaAppendShareInvitation", OK, 0);
                refreshLists(a);
                return OK;
            case "SendAccountRegister":
                if (account(oem, f[1]) != null) return EXIST;
                send("javaSendAccountRegister", OK, newCode(f[1]), CODE_VALID_SECS, 0);
                return OK;
            case "SubmitAccountRegister":
                if ((r = checkCode(f[1], f[3], f[4])) != OK) return r;
                if (account(oem, f[1]) != null) return EXIST;
                send("javaSubmitAccountRegister", OK, addAccount(oem, f[1], f[2]).uid);
                return OK;
            case "SendFindpass":
                if (account(oem, f[1]) == null) return NOTFOUND;
                send("javaSendFindpass", OK, newCode(f[1]), CODE_VALID_SECS, 0);
                return OK;
            case "SubmitFindpass":
                if ((a = account(oem, f[1])) == null) return NOTFOUND;
                if ((r = checkCode(f[1], f[3], f[4])) != OK) return r;
                a.pass = f[2];
                send("javaSubmitFindpass", OK);
                return OK;
            case "ModifyPassword":
                if (!account.pass.equals(f[1])) return FAILED;
                account.pass = f[2];
                send("javaModifyPassword", OK);
                return OK;
            case "SendVerifymobile":
            case "SendPhoneNumBind":
                send("java" + f[0], OK, newCode(f[1]), CODE_VALID_SECS, 0);
                return OK;
            case "SubmitVerifymobile":
            case "SubmitPhoneNumBind":
                if ((r = checkCode(f[1], f[2], f[3])) != OK) return r;
                if (f[0].equals("SubmitPhoneNumBind")) account.phone = f[1];
                send("java" + f[0], OK);
                return OK;
            case "SendCommandToDevice":
                if ((d = device(account, f[1])) == null) return NOTFOUND;
                newMessage(d, f[3] + "=" + f[4], 0);
                send("javaSendCommandToDeviceResult", OK);
                return OK;
            case "StartBind":
                startBind(f[1]);
                return OK;
            case "StopBind":
                bind = null;
                return OK;
            case "DeleteBind":
                if ((d = device(account, f[1])) == null) return NOTFOUND;
                List<Account> affected = d.access();
                if (d.owner == account) devices.remove(d);
                else d.sharers.remove(account);
                send("javaDeleteBindResult", OK);
                for (Account each : affected) refreshLists(each);
                return OK;
            case "UpdateConfig":
                if ((d = device(account, f[1])) == null) return NOTFOUND;
                d.configs.put(f[2], f[3]);
                for (Account each : d.access()) {
                    for (Session s : sessions) {
                        if (s.account == each && !s.push) {
                            s.send("javaAppendConfig", d.pid, f[2], f[3]);
                            s.send("javaOnRefreshConfigItem", d.pid, f[2]);
                        }
                    }
                }
                send("javaUpdateConfigResult", OK);
                return OK;
            default:
                return OK; // unknown requests are ignored
            }
        }

        // a stand-in pairing device: counts down, joins the router, becomes the user's device
        void startBind(final String ssid) {
            final Thread t = new Thread(() -> {
                try {
                    for (int seconds = 3; seconds >= 1; seconds--) {
                        synchronized (LOCK) {
                            if (bind != Thread.currentThread()) return;
                            send("javaBindCountdown", seconds);
                        }
                        Thread.sleep(1000);
                    }
                    synchronized (LOCK) {
                        if (bind != Thread.currentThread()) return;
                        bind = null;
                        if (ssid.isEmpty()) {
                            send("javaBindResult", -1);
                            return;
                        }
                        send("javaDeviceConnectedWithRouter");
                        addDevice(account, ssid);
                        send("javaBindResult", OK);
                        refreshLists(account);
                    }
                } catch (InterruptedException e) {
                }
            });
            bind = t;
            t.start();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8110;
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":");
            Account account = addAccount(a[0], a[1], a[2]);
            for (int j = 3; j < a.length; j++) print("device " + addDevice(account, a[j]).pid + " " + a[j] + " of " + a[1]);
        }
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        print("Cat110Server listening on " + server.getLocalPort());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Session s = new Session(server.accept());
                    sessions.add(s);
                    new Thread(s).start();
                } catch (IOException e) {
                    print("accept failed: " + e);
                }
            }
        });
        acceptor.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] f = line.trim().split(" ", 3);
            if (f.length == 3 && f[0].equals("alarm")) {
                synchronized (LOCK) {
                    for (Device d : devices) if (String.valueOf(d.pid).equals(f[1])) newMessage(d, f[2], 1);
                }
            }
        }
    }
}
