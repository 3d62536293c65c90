/*
 * Runs the app start end to end on Robolectric and prints what the broker answers. The platform
 * server comes up and the device id is set before the launcher activity is built. A separate
 * thread then sends the start-up requests in order, while the test thread keeps running the main
 * looper's tasks until that thread is done.
 */
package com.cylelio.abysslord;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.pridemex.sdk.broker.InterfaceBrokerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

import standin.platform.PlatformServer;

/**
 * Starts the app with Robolectric as its Android host: the platform stand-in server runs, Android
 * creates and resumes the launcher activity, and the game's part is played by sending, from the
 * game's own thread, the broker requests a game sends on start-up; each reply is printed as the
 * broker returns it. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Each request is a JSON array holding one SKNS address; they are sent one at a time, in this
     * order.
     */
    private static final String[] GAME_REQUESTS = {
            "[\"SKNS://Application.start\"]",
            "[\"SKNS://Auth.isAuthorized\"]",
            "[\"SKNS://System.getDeviceId\"]",
    };

    @Test
    public void start() throws Exception {
        PlatformServer.start();
        // The device's own identity, which a device has and Robolectric leaves to the caller.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "3f2a6c1d8b9e4f70");
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is fully up before any request is sent.
        final CustomUnityPlayerNativeActivity activity =
                Robolectric.buildActivity(CustomUnityPlayerNativeActivity.class).setup().get();

        // A FutureTask lets the test thread poll isDone and later rethrow whatever the game thread
        // threw.
        FutureTask<Void> game = new FutureTask<Void>(() -> {
            for (String request : GAME_REQUESTS) {
                System.out.println(request + " -> " + InterfaceBrokerManager.request(activity, request));
            }
            return null;
        });
        // A thread of its own, so a request may wait on the main looper while the test thread
        // keeps that looper moving.
        new Thread(game, "game").start();
        while (!game.isDone()) {
            // Robolectric runs main-looper tasks only when the test idles it; without this, work
            // the requests post there would never run and the loop could spin forever.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep keeps the loop from spinning at full speed between idles.
            Thread.sleep(10);
        }
        // get rethrows any failure from the game thread, wrapped in an ExecutionException, so the
        // test fails instead of passing silently.
        game.get();
    }
}
