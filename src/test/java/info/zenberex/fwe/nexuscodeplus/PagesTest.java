/*
 * Robolectric tests for page-level behaviour of MainActivity's WebView client: the loading
 * animation, region selection, the network error dialog, and links that leave the app for mail or
 * a browser. Each test starts the app on its home page, then either calls the client's callbacks
 * directly or opens links through the base class. It then checks the loaded URL, views, dialogs,
 * started intents and server requests.
 */
package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PagesTest extends AppTestBase {
    /**
     * Home page URL that start() waits for and that going home reloads.
     */
    static final String HOME = "https://game-server.example/game/top/index";

    /**
     * Only game pages show the loading image: an image URL leaves it hidden, a game page shows it
     * with its animation running, and finishing that page hides it again.
     */
    @Test
    public void managedPagesShowLoadingAnimationWhileLoading() throws Exception {
        start();
        ImageView loading = activity.findViewById(R.id.loadingView);

        activity.webClient.onPageStarted(activity.webView, "https://game-server.example/image/bg.png", null);
        assertEquals(ImageView.GONE, loading.getVisibility());

        activity.webClient.onPageStarted(activity.webView, "https://game-server.example/game/mypage/index", null);
        assertEquals(ImageView.VISIBLE, loading.getVisibility());
        assertTrue(((AnimationDrawable) loading.getDrawable()).isRunning());

        activity.webClient.onPageFinished(activity.webView, "https://game-server.example/game/mypage/index");
        assertEquals(ImageView.GONE, loading.getVisibility());
    }

    @Test
    public void regionPageIsOpenedInitialisedAndSelectsTheHost() throws Exception {
        start();
        // The list link is not reported as handled, yet the asset page for choosing a region is
        // loaded.
        assertFalse(openLink("app-api://server_select,list"));
        assertEquals("file:///android_asset/html/select_region.html", lastLoadedUrl());
        try (InputStream page = activity.getAssets().open("html/select_region.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("function init(code)"));
            assertTrue(html.contains("href=\"app-api://server_select,jp,https://game-server.example/\""));
        }

        // When that page finishes, the client calls its init function with the region code JP.
        activity.webClient.onPageFinished(activity.webView, "file:///android_asset/html/select_region.html");
        assertEquals("javascript:init('JP');", lastLoadedUrl());

        // Choosing jp with a host loads home on that host and fetches the file list once more, two
        // fetches in total with the one from start(). The host is then saved.
        assertTrue(openLink("app-api://server_select,jp,https://game-server.example/"));
        waitFor(() -> lastLoadedUrl().equals(HOME));
        assertEquals(2, server.requests("/game/manageapi/filelist").size());
        assertEquals("https://game-server.example/", activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("SELECTED_HOST", null));
    }

    /**
     * Error code -2 on a game page opens a dialog. Its negative button reloads the failing page
     * with the application header, and its positive button goes home with the version header 1.
     */
    @Test
    public void networkErrorDialogGoesHomeOrRetries() throws Exception {
        start();
        String failing = "https://game-server.example/game/quest/list";
        activity.webClient.onReceivedError(activity.webView, -2, "net::ERR", failing);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Transmission error", shadowOf(dialog).getTitle().toString());

        // idle lets any work posted by the click run before the URL is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(failing, lastLoadedUrl());
        assertEquals("gl", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));

        activity.webClient.onReceivedError(activity.webView, -2, "net::ERR", failing);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HOME, lastLoadedUrl());
        assertEquals("1", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("X-APPLICATION-VERSION"));

        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Errors for app links, external links and mail links open no dialog, so the latest dialog
        // is still the same object.
        for (String url : new String[] {"app-api://bgm,getVolume", "external-url://https://example.org/", "mailto:support@example.org"}) {
            activity.webClient.onReceivedError(activity.webView, -2, "net::ERR", url);
        }
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A mailto link starts a SENDTO intent with the same data. An external-url link drops its
     * prefix and opens the rest in a named browser component.
     */
    @Test
    public void mailAndExternalLinksOpenOtherApps() throws Exception {
        start();
        assertTrue(openLink("mailto:support@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@example.org"), mail.getData());

        assertTrue(openLink("external-url://https://example.org/news"));
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"), chrome.getComponent());
        assertEquals(Uri.parse("https://example.org/news"), chrome.getData());
    }

    /**
     * Only a different browser is registered for the page, so the named component cannot be
     * resolved, and the started view intent has no component.
     */
    @Test
    public void externalLinkFallsBackToAnyBrowserWithoutChrome() throws Exception {
        start();
        Uri news = Uri.parse("https://example.org/news");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, news), browser);
        // Makes starting an activity fail when no app can handle its intent, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(openLink("external-url://https://example.org/news"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertNull(view.getComponent());
        assertEquals(news, view.getData());
    }
}
