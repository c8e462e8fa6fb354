/*
 * Runs the launcher end to end against a server process. It sets the system properties the
 * launcher reads and captures stdout, then checks the lines the example prints after logging in.
 * It also checks that a gateway with no listener prints the timeout status.
 */
package com.lorvelin.cat110;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HttpRunner.class)
public class LauncherTest {
    /**
     * Kept so that tearDown can restore the real stdout after launch() has replaced it.
     */
    private final PrintStream stdout = System.out;

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private String launch(String gateway) throws Exception {
        System.setProperty("cat110.gateway", gateway);
        System.setProperty("cat110.oemCert", "oem");
        System.setProperty("cat110.username", "ivy");
        System.setProperty("cat110.password", "pw");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        new Cat110Launcher().launch();
        return printed.toString();
    }

    @Test
    public void exampleLogsInAndPrintsOrTimesOutWithoutServer() throws Exception {
        ServerProcess server = new ServerProcess("oem:ivy:pw:Hallway"); // ivy is 1001, her device 1002
        try {
            server.command("alarm 1002 smoke");
            String printed = launch(server.gateway());
            assertTrue(printed, printed.contains("started .Cat110NotifyService\n"));
            assertTrue(printed, printed.contains("connection status 1 (login success)\nlogged in as ivy\ndevice 1002\n"
                    + "  name = Hallway\n  armed = 0\n1 newest messages\n  device 1002: smoke\n"));
        } finally {
            server.stop();
        }
        // Nothing listens on loopback port 1, so this login can only time out; it runs after the
        // server was stopped.
        assertTrue(launch("127.0.0.1:1").contains("connection status 4 (login timeout)\n"));
    }
}
