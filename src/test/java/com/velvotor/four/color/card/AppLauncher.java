/*
 * Runs MainActivity from start to teardown under Robolectric against a chosen ad-config server and
 * prints, for each of its first six seconds, whether the splash is still shown; the address goes
 * into the "appconfig" preferences before the activity is built, so its start reads it.
 */
package com.velvotor.four.color.card;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, and prints its log; not part of the test run.
 * mvn -q test -Dtest=AppLauncher [-Dserver=http://127.0.0.1:8000/]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        // Without -Dserver the local address on port 8000 is used; commit() writes at once, before
        // setup() below builds the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("appconfig", 0).edit()
                .putString("server", System.getProperty("server", "http://127.0.0.1:8000/")).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SystemWebView web = controller.get().findViewById(R.id.cordovaWebView);
        System.out.println("Loaded page: " + shadowOf(web).getLastLoadedUrl());
        Thread.sleep(1000); // the ad-config server is read on background threads
        View splash = controller.get().findViewById(R.id.splashView);
        for (int second = 1; second <= 6; second++) {
            // Delayed main-thread tasks run only as the Robolectric clock advances, so each pass
            // runs just the work that falls due in that one second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("--- " + second + " s after start, splash "
                    + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        controller.pause().stop().destroy();
    }
}
