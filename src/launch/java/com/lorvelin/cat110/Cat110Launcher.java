package com.lorvelin.cat110;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvelin.cat110appsdk.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app under Robolectric (Android's host here): the SDK's example activity with the system properties
 * cat110.oemCert, cat110.username and cat110.password (and cat110.gateway, by default the gateway resource), and the
 * Cat110NotifyService that it starts. Run: mvn -q test -Dtest=Cat110Launcher -Dcat110.oemCert=... (see README).
 */
@RunWith(HttpRunner.class)
public class Cat110Launcher {
    @Test
    public void launch() throws Exception {
        String gateway = System.getProperty("cat110.gateway");
        if (gateway != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("gateway", gateway).commit();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("oemCert", System.getProperty("cat110.oemCert", ""))
                .putExtra("username", System.getProperty("cat110.username", ""))
                .putExtra("password", System.getProperty("cat110.password", ""));
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();

        // as Android does, start the service that the activity asked for
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<Cat110NotifyService> service = Robolectric.buildService(Cat110NotifyService.class, started)
                .create().startCommand(0, 1);
        System.out.println("started " + started.getComponent().getShortClassName());

        ServerProcess.idleUntil(() -> activity.get().isFinishing());
        activity.pause().stop().destroy();
        service.destroy();
    }
}
