/*
 * Robolectric tests for how MainActivity talks to the game server. They cover which WebView
 * requests its client fetches itself, the headers and cookies those requests carry, and how the
 * JavaScript bridge named android turns server answers into page scripts. The server records each
 * request under its path, so a test can check both what the page receives and what the server saw.
 * The helpers build a WebView request, pass it to shouldInterceptRequest, and wait for the script
 * that answers a post.
 */
package info.zenberex.fwe.nexuscodeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

public class BridgeTest extends AppTestBase {
    /**
     * Address the tests use for the game server; requests for paths under it appear in
     * server.requests.
     */
    static final String BASE = "https://game-server.example/";

    /** What the WebView hands shouldInterceptRequest. */
    static WebResourceRequest request(String method, String url) {
        // Only the method and URL vary; the request is a main-frame one with no redirect, gesture
        // or headers.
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

    /**
     * The bridge object the activity registered under the name android, as the page would see it.
     */
    JavaScriptInterface android() {
        return (JavaScriptInterface) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    /** The script that a post's answer runs in the page. */
    String pageScript() throws Exception {
        // The answer is not ready when post returns, so this polls until a script has been
        // evaluated.
        waitFor(() -> lastScript() != null);
        String script = lastScript();
        // Clears the recorded script so the next call waits for a new answer instead of returning
        // this one.
        activity.webView.evaluateJavascript(null, null);
        return script;
    }

    /**
     * A GET for a game page is fetched by the client itself and returned as HTML. The CSRF cookie
     * is kept both in the client's map and in the WebView cookie store. The social ID is saved to
     * preferences, set as a field and passed to Tapjoy.
     */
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

        // A second GET shows the stored values being sent back: the social ID, the application
        // header gl, and the cookie.
        intercept("GET", BASE + "game/quest/list");
        RecordedRequest second = server.requests("/game/quest/list").get(0);
        assertEquals("user100001", second.getHeader("X-Open-Social-Id"));
        assertEquals("gl", second.getHeader("X-NOVEL-APPLICATION"));
        assertTrue(second.getHeader("Cookie").contains("fuel_csrf_token=" + token));
    }

    /**
     * Anything other than a GET for a game page under the server address returns null, leaving the
     * load to the WebView, and nothing reaches the server.
     */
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

        // The empty fuel_csrf_token field in the form is filled with the cookie's token before
        // sending.
        android().post("game/api/echo", "item=3&fuel_csrf_token=", "result", "onSuccess();", "onFailed();", "onComplete();");
        // The script assigns the answer to the named variable, then runs the success and complete
        // scripts, each on its own line; the failure script is left out.
        assertEquals("var result = {\"item\":\"3\",\"fuel_csrf_token\":\"" + token + "\"};\nonSuccess();\nonComplete();", pageScript());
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

        // An XML answer becomes an object literal: numbers stay bare, strings are double-quoted,
        // and each entry ends with a comma.
        android().post("game/api/echo.xml", "count=12&name=hero&fuel_csrf_token=mine", "r", "s();", "f();", "c();");
        assertEquals("var r = {'count' : 12, 'name' : \"hero\", 'fuel_csrf_token' : \"mine\", };\ns();\nc();", pageScript());

        // A full URL works as well as a relative path, and a text answer becomes a single
        // double-quoted string.
        android().post(BASE + "game/api/echo.txt", "say=\"hi\"", "t", "s();", "f();", "c();");
        assertEquals("var t = \"say: 'hi'\";\ns();\nc();", pageScript());

        // the page calls in on the bridge's thread: the WebView is touched on the main thread only
        JavaScriptInterface bridge = android();
        Thread call = new Thread(() -> bridge.post("bad scheme://game-server.example/game/api/echo", "a=1", "r", "s();", "f();", "c();"));
        call.start();
        call.join();
        // Until the main looper runs, the page still shows home.
        assertTrue(lastLoadedUrl().endsWith("game/top/index"));
        idle();
        // On failure, the failure and complete scripts are joined with no newline and loaded as a
        // javascript: URL rather than evaluated.
        assertEquals("javascript:f();c();", lastLoadedUrl());
    }

    /**
     * Answers from another host still become values, but their Set-Cookie headers leave both
     * cookie stores alone. A 500 status and a stopped server both end in the failure script.
     */
    @Test
    public void otherHostsAnswersBecomeValuesOrFailuresAndSetNoAppCookies() throws Exception {
        start();
        intercept("GET", BASE + "game/mypage/index");
        String token = activity.webClient.cookies.get("fuel_csrf_token");
        MockWebServer other = new MockWebServer();
        other.enqueue(new MockResponse().addHeader("Set-Cookie", "fuel_csrf_token=other").setBody("saved in C:\\games\\hero's"));
        other.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?>\n<xml>\n  <user>\n    <id>12</id>\n    <name>O'Neil</name>\n    <title/>\n  </user>\n  <count>3</count>\n</xml>\n"));
        other.enqueue(new MockResponse().setResponseCode(500));
        other.start();
        String url = "http://localhost:" + other.getPort() + "/api";

        android().post(url, "", "t", "s();", "f();", "c();");
        // Backslashes are doubled inside the string literal, so each single backslash in the
        // answer appears twice in the script, while the apostrophe stays as is.
        assertEquals("var t = \"saved in C:\\\\games\\\\hero's\";\ns();\nc();", pageScript());
        // The other host sent fuel_csrf_token=other, yet the client's token is unchanged.
        assertEquals(token, activity.webClient.cookies.get("fuel_csrf_token"));
        assertFalse(CookieManager.getInstance().getCookie(BASE).contains("other"));

        android().post(url, "", "x", "s();", "f();", "c();");
        // Nested XML becomes nested literals, and an empty element such as title becomes ''.
        assertEquals("var x = {'user' : {'id' : 12, 'name' : \"O'Neil\", 'title' : '', }, 'count' : 3, };\ns();\nc();", pageScript());

        android().post(url, "", "x", "s();", "f500();", "c();");
        // A 500 answer runs the failure script, here f500, followed by the complete script.
        waitFor(() -> lastLoadedUrl().equals("javascript:f500();c();"));
        other.shutdown();
        // With the server shut down the connection fails, and the failure script fdown runs in the
        // same way.
        android().post(url, "", "x", "s();", "fdown();", "c();");
        waitFor(() -> lastLoadedUrl().equals("javascript:fdown();c();"));
    }

    /**
     * Both header handlers keep only the text after the first '=' up to the ';'. So
     * "fuel_csrf_token=a=b; path=/" stores a=b, and "notice=" stores an empty string.
     */
    @Test
    public void setCookieValuesLeaveAttributesOutAndMayBeEmptyOrHoldEquals() throws Exception {
        start();
        activity.webClient.handleResponseHeaders(Map.of("Set-Cookie", List.of("fuel_csrf_token=a=b; path=/", "notice=")));
        assertEquals("a=b", activity.webClient.cookies.get("fuel_csrf_token"));
        assertEquals("", activity.webClient.cookies.get("notice"));

        // The activity's handler writes into the same cookie map as the client's handler.
        activity.storeResponseHeaders(Map.of("Set-Cookie", List.of("fuel_csrf_token=c=d; path=/; HttpOnly", "notice=")));
        assertEquals("c=d", activity.webClient.cookies.get("fuel_csrf_token"));
        assertEquals("", activity.webClient.cookies.get("notice"));
    }

    /**
     * submit posts the form and shows the answer as HTML, with the requested page's full URL as
     * base, so relative links in it resolve against that page.
     */
    @Test
    public void submitShowsTheAnswerUnderItsUrl() throws Exception {
        start();
        android().submit("game/shop/confirm.html", "item=3&count=2");
        waitFor(() -> shadowOf(activity.webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
        assertEquals(BASE + "game/shop/confirm.html", shown.baseUrl);
        assertEquals("text/html", shown.mimeType);
        // The echoed fields appear in the order they were sent.
        assertTrue(shown.data.contains("<dt>item</dt><dd>3</dd><dt>count</dt><dd>2</dd>"));
        // The form post carries the application header, like the other requests.
        assertEquals("gl", server.requests("/game/shop/confirm.html").get(0).getHeader("X-NOVEL-APPLICATION"));
    }
}
