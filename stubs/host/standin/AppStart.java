/*
 * The start. Android is not rebuilt here, so Robolectric plays the host: this run starts the game-server
 * stand-in, registers the Play billing stand-in for the bind, launches MainActivity through its lifecycle,
 * creates the video surface as the display does, lets the sound download and the main looper run, and
 * prints what the app did. README: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import info.zenberex.fwe.nexuscodeplus.MainActivity;
import info.zenberex.fwe.nexuscodeplus.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Creates the activity's video surface as the display does. */
    public static void createSurface(MainActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Only surfaceCreated is delivered here; on a device, surfaceChanged always follows at
            // least once.
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper until the WebView has loaded a URL that contains the given text. */
    public static void runUntilLoaded(MainActivity activity, String url) throws InterruptedException {
        ShadowWebView webView = shadowOf(activity.webView);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (webView.getLastLoadedUrl() != null && webView.getLastLoadedUrl().contains(url)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("never loaded " + url + ", last: " + webView.getLastLoadedUrl());
    }

    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(new File("stubs/server/sounds"));
        server.start();
        try {
            PlayBilling.register(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("MainActivity started");
            createSurface(activity);
            runUntilLoaded(activity, "game/top/index");

            ShadowWebView webView = shadowOf(activity.webView);
            System.out.println("sound files downloaded: " + Arrays.toString(activity.fileList()));
            System.out.println("WebView loaded " + webView.getLastLoadedUrl());
            System.out.println("  with headers " + webView.getLastAdditionalHttpHeaders());
        } finally {
            server.stop();
        }
    }
}
