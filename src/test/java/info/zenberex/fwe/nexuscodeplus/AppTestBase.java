package info.zenberex.fwe.nexuscodeplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AppStart;
import standin.GameServer;
import standin.PlayBilling;

/** The host's part for the tests: the game server and Play billing stand-ins, and the app's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File sounds;
    GameServer server;
    PlayBilling billing;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    /**
     * Each test gets a fresh server that serves two sound files for the sound sync.
     */
    @Before
    public void startHost() throws Exception {
        sounds = folder.newFolder("sounds");
        writeSound("bgm_title.wav", "bgm");
        writeSound("voice_001.wav", "voice one");
        server = new GameServer(sounds);
        server.start();
        // Registered on the application before any activity launches, so binding the billing
        // service can resolve.
        billing = PlayBilling.register(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
    }

    void writeSound(String name, String content) throws Exception {
        Files.write(new File(sounds, name).toPath(), content.getBytes());
    }

    /** Launches MainActivity and creates its surface as the display does. */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        AppStart.createSurface(activity);
        return activity;
    }

    /** Launches MainActivity and waits for the home page (after the sound sync). */
    MainActivity start() throws Exception {
        AppStart.runUntilLoaded(launch(), "game/top/index");
        return activity;
    }

    /** Hands a link to the WebView client as the WebView does, and runs the main looper. */
    boolean openLink(String url) {
        // Returns whether the client took the link over. Work it posts runs before this returns.
        boolean handled = activity.webClient.shouldOverrideUrlLoading(activity.webView, url);
        idle();
        return handled;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 400 × 25 ms, about 10 s, idling the main looper each round so posted work can
     * run.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * String.valueOf turns "nothing loaded" into "null", so equals and endsWith checks don't
     * throw.
     */
    String lastLoadedUrl() {
        return String.valueOf(shadowOf(activity.webView).getLastLoadedUrl());
    }

    /** Runs the main looper task by task, while busy says so, and collects each script the page is given. */
    List<String> scriptsWhile(BooleanSupplier busy) throws InterruptedException {
        // Scripts are compared by reference. A new string equal to the last one is still recorded.
        // busy is checked only between rounds, for at most 400 rounds.
        List<String> scripts = new ArrayList<>();
        String last = lastScript();
        for (int i = 0; i < 400 && busy.getAsBoolean(); i++) {
            Thread.sleep(25);
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // Runs tasks one at a time, so each script is seen before the next one overwrites
                // it.
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (lastScript() != last) scripts.add(last = lastScript());
            }
        }
        return scripts;
    }

    String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
