package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class BridgeTest extends AppTestBase {
    static final String BASE = "https://game-server.example/";

    /** What the WebView hands shouldInterceptRequest. */
    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    WebResourceResponse intercept(String method, String url) {
        return activity.webClient.shouldInterceptRequest(activity.webView, request(method, url));
    }

    JavaScriptInterface android() {
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    String pageScript() throws Exception {
        waitFor(() -> lastLoadedUrl().startsWith("javascript:"));
        String script = lastLoadedUrl();
        activity.webView.loadUrl("about:blank");
        return script;
    }

    @Test
    public void interceptedGetCarriesHeadersAndKeepsCookiesAndSocialId() throws Exception {
        start();
        WebResourceResponse page = intercept("GET", BASE + "game/mypage/index");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("/game/mypage/index"));

        String token = activity.webClient.cookies.get("fuel_csrf_token");
        assertNotNull(token);
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("fuel_csrf_token=" + token));
        assertEquals("user100001", activity.getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("X-Open-Social-Id", null));
        assertEquals("user100001", activity.socialId);
        assertTrue(ShadowLog.getLogsForTag("Tapjoy").stream().anyMatch(l -> l.msg.equals("setUserID user100001")));

        intercept("GET", BASE + "game/quest/list");
        RecordedRequest second = server.requests("/game/quest/list").get(0);
        assertEquals("user100001", second.getHeader("X-Open-Social-Id"));
        assertEquals("gl", second.getHeader("X-NOVEL-APPLICATION"));
        assertTrue(second.getHeader("Cookie").contains("fuel_csrf_token=" + token));
    }

    @Test
    public void postsAssetsImagesScriptsAndOtherHostsAreLeftToTheWebView() throws Exception {
        start();
        assertNull(intercept("POST", BASE + "game/mypage/index"));
        assertNull(intercept("GET", BASE + "image/bg.png"));
        assertNull(intercept("GET", BASE + "js/lib.js"));
        assertNull(intercept("GET", BASE + "assets/sound.mp3"));
        assertNull(intercept("GET", "https://example.org/game/top/index"));
        assertEquals(0, server.requests("/game/mypage/index").size());
    }

    @Test
    public void postRunsJsonAnswerWithFilledTokenInThePage() throws Exception {
        start();
        intercept("GET", BASE + "game/mypage/index");
        String token = activity.webClient.cookies.get("fuel_csrf_token");

        android().post("game/api/echo", "item=3&fuel_csrf_token=", "result", "onSuccess();", "onFailed();", "onComplete();");
        assertEquals("javascript:var result = {\"item\":\"3\",\"fuel_csrf_token\":\"" + token + "\"};\nonSuccess();\nonComplete();", pageScript());
        RecordedRequest post = server.requests("/game/api/echo").get(0);
        assertEquals("POST", post.getMethod());
        assertEquals("user100001", post.getHeader("X-Open-Social-Id"));
        assertTrue(post.getHeader("Cookie").contains("fuel_csrf_token=" + token));
        assertNotNull(post.getHeader("User-Agent"));
    }

    @Test
    public void postTurnsXmlAndTextAnswersIntoScriptValuesAndFailsOnBadUrls() throws Exception {
        start();
        intercept("GET", BASE + "game/mypage/index");

        android().post("game/api/echo.xml", "count=12&name=hero&fuel_csrf_token=mine", "r", "s();", "f();", "c();");
        assertEquals("javascript:var r = {'count' : 12, 'name' : 'hero', 'fuel_csrf_token' : 'mine', };\ns();\nc();", pageScript());

        android().post(BASE + "game/api/echo.txt", "say=\"hi\"", "t", "s();", "f();", "c();");
        assertEquals("javascript:var t = \"say: 'hi'\";\ns();\nc();", pageScript());

        android().post("bad scheme://game-server.example/game/api/echo", "a=1", "r", "s();", "f();", "c();");
        assertEquals("javascript:f();c();", lastLoadedUrl());
    }

    @Test
    public void submitShowsTheAnswerUnderItsUrl() throws Exception {
        start();
        android().submit("game/shop/confirm.html", "item=3&count=2");
        waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        assertEquals(BASE + "game/shop/confirm.html", shown.baseUrl);
        assertEquals("text/html", shown.mimeType);
        assertTrue(shown.data.contains("<dt>item</dt><dd>3</dd><dt>count</dt><dd>2</dd>"));
        assertEquals("gl", server.requests("/game/shop/confirm.html").get(0).getHeader("X-NOVEL-APPLICATION"));
    }
}
