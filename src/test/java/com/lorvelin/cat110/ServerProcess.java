package com.lorvelin.cat110;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The stand-in Cat110 server (stubs/server) run as its own process on a free port; keeps the SMS codes it prints. */
public class ServerProcess {
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public volatile int port;
    private final Process process;

    public ServerProcess(String... accounts) throws IOException, InterruptedException {
        // This runs the server's source file with the same JDK that runs the tests. Each account
        // is passed as one more argument.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/server/Cat110Server.java", "0"));
        command.addAll(Arrays.asList(accounts));
        // Merging stderr into stdout lets one reader drain both, so the server never blocks on a
        // full pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final CountDownLatch listening = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    // The listening line splits to "Cat110Server", "listening", "on", port, so the
                    // port is f[3]. An SMS line is "SMS <user> <code>".
                    String[] f = line.split(" ");
                    if (line.startsWith("Cat110Server listening on ")) {
                        port = Integer.parseInt(f[3]);
                        listening.countDown();
                    } else if (f[0].equals("SMS")) {
                        smsCodes.put(f[1], f[2]);
                    }
                }
            } catch (IOException e) {
            }
        });
        // As a daemon the reader never keeps the JVM alive. It ends at end of stream once the
        // process exits.
        reader.setDaemon(true);
        reader.start();
        // Sixty seconds leaves room for the source file to be compiled at launch.
        if (!listening.await(60, TimeUnit.SECONDS)) throw new IOException("the stand-in server did not start");
    }

    /** runs the main looper (and so the ACTION_TIMER pump) until done, at least 15 s before it fails */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // 1500 passes, each with at least 10 ms of sleep, make at least 15 s of real time. Each
        // pass also moves the looper 50 ms, so 75 s of looper time in all.
        for (int i = 0; i < 1500 && !(ok = done.getAsBoolean()); i++) { // at least 15 s of real time
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue("timed out", ok);
    }

    /** runs the main looper for at least ms of real time (Robolectric's clock only moves as the looper idles) */
    public static void idleFor(long ms) throws InterruptedException {
        // ms/10 passes: 1000 ms gives 100 passes, which is at least 1 s of real time and 5 s of
        // looper time.
        final long[] left = {ms / 10};
        idleUntil(() -> left[0]-- <= 0);
    }

    /** the code of the SMS last sent to user (printed before the server answers, read here a moment later) */
    public String takeSmsCode(String user) throws InterruptedException {
        // This waits up to 1000 × 10 ms, about 10 s, and returns null if no code came. Removing
        // the code makes the next call wait for a newer SMS.
        for (int i = 0; i < 1000 && !smsCodes.containsKey(user); i++) Thread.sleep(10);
        return smsCodes.remove(user);
    }

    public String gateway() {
        return "127.0.0.1:" + port;
    }

    /** a line on the server's stdin, such as "alarm <pid> <text>" */
    public void command(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // Waiting means the process has ended before the caller goes on; the reader then sees end
        // of stream.
        process.waitFor();
    }
}
