/*
 * Checks what start() brings about: after the sound sync, the home page loads with the app's
 * headers, and the sound files are in the app's files directory. The test also checks that the
 * file-list request carries the same headers, that the "android" JavaScript interface is set and
 * that a user agent is saved. A social id already stored in "user_pref" must go out on the page
 * load and on the list request.
 */
package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void startLoadsHomePageWithHeadersAfterSoundSync() throws Exception {
        start();

        assertEquals("https://game-server.example/game/top/index", lastLoadedUrl());
        Map<String, String> headers = shadowOf(activity.webView).getLastAdditionalHttpHeaders();
        assertEquals("gl", headers.get("X-NOVEL-APPLICATION"));
        assertEquals("1", headers.get("X-APPLICATION-VERSION"));
        // Fresh preferences hold no social id, so the first page load must send none.
        assertFalse(headers.containsKey("X-Open-Social-Id"));

        String[] files = activity.fileList();
        // fileList() gives no set order, so it is sorted before the comparison.
        Arrays.sort(files);
        assertArrayEquals(new String[] {"bgm_title.wav", "voice_001.wav"}, files);
        assertEquals("gl", server.requests("/game/manageapi/filelist").get(0).getHeader("X-NOVEL-APPLICATION"));
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("android") instanceof JavaScriptInterface);
        assertTrue(activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).contains("USER-AGENT"));
    }

    @Test
    public void storedSocialIdIsSentAsHeader() throws Exception {
        // Stored before start(), so the first requests already carry it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_pref", Context.MODE_PRIVATE)
                .edit().putString("X-Open-Social-Id", "user777777").commit();
        start();

        assertEquals("user777777", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-Open-Social-Id"));
        assertEquals("user777777", server.requests("/game/manageapi/filelist").get(0).getHeader("X-Open-Social-Id"));
    }
}
