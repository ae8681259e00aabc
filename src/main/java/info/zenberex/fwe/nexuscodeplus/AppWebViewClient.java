package info.zenberex.fwe.nexuscodeplus;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AppWebViewClient extends WebViewClient {

    // カスタムHeader類
    public HashMap<String,String> extraHeaders = new HashMap<>();

    //Cookie類
    public Context context = null;
    /**
     * Stays null until the first response that carries X-Open-Social-Id; after that, later values
     * of that header are ignored.
     */
    public String socialId = null;

    /**
     * Cookie name to value, filled from Set-Cookie headers; a later cookie with the same name
     * overwrites the earlier value, and getCookieString serializes this map.
     */
    public HashMap<String, String> cookies = new HashMap<>();


    /**
     * レスポンスヘッダを解析して、cookieなど必要な情報を取り出す
     */
    public void handleResponseHeaders(Map<String, List<String>> headers) {


        AppUtil.logDebug(headers.toString());


        if (headers.containsKey("Set-Cookie")) {

            // The cast means context must be a MainActivity whenever a response sets cookies.
            MainActivity activity = (MainActivity)context;

            List<String> cookieList = headers.get("Set-Cookie");

            if(cookieList != null && cookies == null )
                cookies = new HashMap<>();

            for(String c : cookieList){

            // Only the name=value part before the first ';' is kept, split at the first '=' so a
            // value that contains '=' stays whole; e.g. "sid=a=b; Path=/" stores sid -> a=b. The
            // full header string, attributes included, still goes to the cookie manager.
            String[] data = c.split(";")[0].split("=", 2);

            AppUtil.logDebug("CookieUpdate:" + data[0] + " = " + data[1]);
            cookies.put(data[0], data[1]);

                if(activity.cookieManager != null) {
                    // Each cookie is stored against the base URL, whatever URL produced the
                    // response.
                    activity.cookieManager.setCookie(AppUtil.getBaseUrl(), c);
                }else{
                    AppUtil.logDebug("Cookie : notUpdate");
                }
            }
            if(activity.cookieManager != null) {
                // Flushed once after the whole list rather than once per cookie.
                activity.cookieManager.flush();
            }
        }

        // Uses only the first value of the header, and only while socialId is null, so this block
        // runs at most once per client instance.
        if (socialId == null && headers.containsKey("X-Open-Social-Id")) {
            this.socialId = headers.get("X-Open-Social-Id").get(0);

            // The ID is saved under the same key in user_pref, added to extraHeaders so later
            // requests send it back, and copied to the activity before onTapjoyConnected is
            // called.
            SharedPreferences preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("X-Open-Social-Id", socialId);
            editor.apply();

            extraHeaders.put("X-Open-Social-Id", socialId);
            MainActivity activity = (MainActivity)context;
            activity.socialId = this.socialId;
            activity.onTapjoyConnected();
        }
    }

    /**
     * ページのロードが完了
     */
    @Override
    public void onPageFinished(WebView view, String url) {


        // The region page gets the device country code passed to its init function, e.g. a code of
        // JP runs javascript:init('JP');. The indicator is cleared here even when isManagedUrl
        // would reject the URL, and unmanaged loads leave it unchanged.
        if (url.contains("select_region")) {
            String code = AppUtil.getCountryCode();
            String script = "javascript:init('" + code + "');";
            ((MainActivity) context).webView.loadUrl(script, null);
            ((MainActivity)context).setLoading(false);
        }
        else if (isManagedUrl(url, true)) {
            ((MainActivity)context).setLoading(false);
        }
        super.onPageFinished(view,url);
    }

    /**
     * ページのロードが開始
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Checked as a main frame, so the .js rule for game paths does not apply; images, scripts,
        // stylesheets and assets/ paths never turn the indicator on.
        if (isManagedUrl(url, true))
            ((MainActivity)context).setLoading(true);
        super.onPageStarted(view, url, favicon);
    }

    /**
     * ネットワークエラーが発生
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        // The indicator is cleared before the early return, so failures on custom schemes do not
        // leave it showing.
        final MainActivity activity = (MainActivity) context;
        activity.setLoading(false);

        // 外部起動用の特定URLの場合はエラー通信の処理に行かない
        if (failingUrl.contains("app-api://") || failingUrl.contains("external-url://") || failingUrl.startsWith("mailto:")) return;

        // Resource IDs are resolved by name at run time rather than through generated constants.
        int title_id = activity.getResources().getIdentifier("Transmission_error", "string", activity.getPackageName());
        int message_id = activity.getResources().getIdentifier("Transmission_error_text", "string", activity.getPackageName());
        int home_id = activity.getResources().getIdentifier("Title", "string", activity.getPackageName());
        int retry_id = activity.getResources().getIdentifier("Retry", "string", activity.getPackageName());

        // Not cancelable, so the user has to choose between the home page (positive button) and
        // reloading the failing URL (negative button).
        new AlertDialog.Builder(context)
            .setTitle(activity.getResources().getString(title_id))
            .setMessage(activity.getResources().getString(message_id))
            .setCancelable(false)
            .setPositiveButton(activity.getResources().getString(home_id), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.loadHomePage();
                }
            })
            .setNegativeButton(activity.getResources().getString(retry_id), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // extraHeaders is read when the button is pressed, so it includes any social
                    // ID captured after the error.
                    activity.webView.loadUrl(failingUrl, extraHeaders);
                }
            }).show();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * POSTは処理しない
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        WebResourceResponse resource = null;
        if( url == null || !isManagedUrl(url, false) || url.contains("app-api://")) return resource;
        // POST is left to the WebView because this path sends no request body.
        if ( request.getMethod().equals("POST") ) return resource;

        try {
                HttpURLConnection httpConn;
                // isManagedUrl checks the decoded URL, so this branch runs only when the decoded
                // form contains the base URL but the raw one does not. It then connects to the
                // base URL only to collect its response headers, and the WebView still loads the
                // request.
                if (AppUtil.getBaseUrl() != null && !url.contains(AppUtil.getBaseUrl())) {
                    URL baseUrl = new URL(AppUtil.getBaseUrl());
                    httpConn = (HttpURLConnection)baseUrl.openConnection();
                    handleResponseHeaders(httpConn.getHeaderFields());
                    return resource;
                }
                URL purl = new URL(url);
            httpConn = (HttpURLConnection)purl.openConnection();
            // 本文は送らない (trueにするとGETがPOSTで送られる)
            httpConn.setDoOutput(false);
                httpConn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            AppUtil.logDebug("CookieManager: " + CookieManager.getInstance().getCookie(url));

            // All request properties have to be added before getContentType below, because that
            // call opens the connection and sends the request.
            for(Map.Entry<String,String> entry : extraHeaders.entrySet()) {
                httpConn.addRequestProperty(entry.getKey(), entry.getValue());
            }

            // A response without Content-Type is left for the WebView to fetch itself.
            if (httpConn.getContentType() == null) return resource;

            handleResponseHeaders(httpConn.getHeaderFields());

            // Only the MIME part before ';' is passed on, e.g. "text/html; charset=UTF-8" yields
            // text/html; the encoding argument comes from Content-Encoding, not from the charset
            // parameter.
            String[] contentType = httpConn.getContentType().split(";");

            // The connection is already open from getContentType, so connect is ignored; the
            // response body stream becomes the WebView's data.
            httpConn.connect();
            resource = new WebResourceResponse(contentType[0], httpConn.getContentEncoding(), httpConn.getInputStream());

            return resource;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resource;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final MainActivity activity = (MainActivity) this.context;

        AppUtil.logDebug("shouldOverrideUrlLoading: " + url);

        // Cleared on every navigation this method sees; only the tapjoy check command sets it
        // again, and it does so later on the main handler.
        activity.pendingData = "";

        if (url.contains("app-api://")) {
            String decodedUrl = url;
            try {
                // The whole URL is decoded so that percent-encoded commas and arguments arrive as
                // plain text; if decoding fails, the raw URL is used.
                decodedUrl = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Splitするコマンドを整形
            String appSchemeString = decodedUrl.substring(10);
            AppUtil.logDebug("アプリ連携： " + appSchemeString);
            final String[] parts = appSchemeString.split(",", 0);

            // Commands run later on the main handler, so this method returns before any of them
            // runs; its return value depends only on parts.
            activity.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String command = parts[0];
                    switch (command) {
                        case "payment":
                            // setPrice only refreshes store prices. Any other sub-command steps
                            // the WebView back one entry when it can and then starts a purchase
                            // with parts[1] and parts[2].
                            if (parts[1].equals("setPrice")) {
                                activity.fetchStorePrices();
                            } else {
                                if (activity.webView.canGoBack()) {
                                    activity.webView.goBackOrForward(-1);
                                }
                                activity.startPurchase(parts[1], parts[2]);
                            }
                            break;
                        case "server_select":
                            // list opens the region page. Otherwise parts[1] and parts[2] are
                            // saved as the selected host before initAttributionAndLoad runs.
                            if (parts[1].equals("list")) {
                                activity.loadRegionPage();
                            }
                            else {
                                AppUtil.saveSelectedHost(parts[1],parts[2]);
                                activity.initAttributionAndLoad();
                            }
                            break;
                        case "bgm":
                            // A bgm command with no sub-command does nothing. Sub-commands other
                            // than getVolume and setVolume are played as a voice, with an optional
                            // third part as the parameter.
                            if (parts.length > 1) {
                                if (parts[1].equals("getVolume")) {
                                    activity.updateBgmVolume();
                                } else if (parts[1].equals("setVolume")) {
                                    activity.setVolume(Float.parseFloat(parts[2]));
                                } else {
                                    String param = parts.length > 2 ? parts[2] : null;
                                    activity.playVoice(parts[1], param);
                                }
                            }
                            break;
                        case "voice": {
                            String param = parts.length > 2 ? parts[2] : null;
                            activity.playVoice(parts[1], param);
                        }
                            break;
                        case "tapjoy":
                            // check records the placement name in pendingData before showing it;
                            // show stores parts[3] as rewardParam, or the string 0 when parts[3]
                            // is absent.
                            if (parts[1].equals("check")) {
                                activity.pendingData = parts[2];
                                activity.showAdPlacement(parts[2]);
                            } else if (parts[1].equals("show")) {
                                if (parts.length > 3 ) {
                                    activity.rewardParam = parts[3];
                                }
                                else {
                                    activity.rewardParam = "0";
                                }
                                activity.showTapjoyPlacement(parts[2]);
                            }
                            break;
                        case "eventLog":
                            // Fewer than four parts are ignored; e.g. eventLog,name,key,value
                            // tracks event name with the single entry key -> value, and any fifth
                            // part is dropped.
                            if (parts.length >= 4) {
                                Map<String, Object> eventMap = new HashMap<>();
                                eventMap.put(parts[2], parts[3]);
                                AppUtil.trackEvent(activity.getApplicationContext(), parts[1], eventMap);
                            }
                            break;
                        case "push":
                            if (parts.length > 2) {
                                int hour = Integer.parseInt(parts[2]);

                                // The alarm named by parts[1] is cancelled first, so an hour of 0
                                // or less only clears it.
                                AppUtil.cancelAlarm(AppWebViewClient.this.context, parts[1]);

                                if (hour > 0) {
                                    Random rand = new Random();
                                    // Picks message variant 1, 2 or 3, looked up as
                                    // PushMsg_<name>_<variant>; e.g. push,login,6 with variant 2
                                    // schedules PushMsg_login_2 with hour 6.
                                    int msgType = rand.nextInt(3) + 1;
                                    AppUtil.logDebug("msgType: " + msgType);
                                    int msgId = AppWebViewClient.this.context.getResources().getIdentifier("PushMsg_" + parts[1] + "_" + msgType, "string", AppWebViewClient.this.context.getPackageName());
                                    AppUtil.setAlarm(AppWebViewClient.this.context, parts[1], AppWebViewClient.this.context.getResources().getString(msgId), hour);
                                }
                            }
                    }
                }
            });

            // true stops the WebView from loading the app-api URL. server_select with no argument,
            // or with list, returns false and lets it proceed.
            if (parts[0].equals("server_select")) {
                return !(parts.length == 1 || parts[1].equals("list"));
            } else {
                return true;
            }

        } else if(url.startsWith("mailto:")) {
            // ACTION_SENDTO with the mailto: URI targets mail apps; if none is installed the
            // exception is ignored and the link is still consumed.
            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                activity.startActivity(email);
            } catch (ActivityNotFoundException ex) {
                // メールアプリがない
            }
            return true;
        } else if(url.contains("external-url://")) {
            // 外部ブラウザで開く
            String cutouturl = url.substring(15);
            try
            {
                Intent chromeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cutouturl));
                // A specific browser activity is tried first; if it is missing, the catch retries
                // with an implicit VIEW intent that any suitable app can handle.
                chromeIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                chromeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(chromeIntent);
            }
            catch (ActivityNotFoundException ex)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cutouturl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            return true;

        } else {
            // Other URLs, including ordinary pages, are loaded by the WebView itself.
            return false;
        }
    }

    /**
     * Decides whether a URL is one of the app's own pages or scripts that this client handles. The
     * rules apply in order: outside the base URL gives false; for a subresource, .js under /game/,
     * /tapjoy/ or /admob/ gives true; any assets/ path gives false; .png, .jpg, .js and .css give
     * false; otherwise true. E.g. .../game/main.js counts as managed when it is a subresource but
     * not when it is a main frame. A null base URL skips the first rule.
     */
    boolean isManagedUrl(String url, boolean isMainFrame)
    {
        String baseUrl = AppUtil.getBaseUrl();
        try {
            // Decoding first lets the checks see escaped characters such as %2F as plain text; on
            // failure the raw string is used.
            url = URLDecoder.decode(url,"UTF-8");
        } catch (UnsupportedEncodingException e1) {
            // Do nothing
        }

        if (baseUrl != null && !url.contains(baseUrl)) return false;

        if ((!isMainFrame && url.endsWith(".js")) && (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/"))) {
            return true;
        }

        if (url.contains("assets/") ) {
            return false;
        }

        if (url.endsWith(".png")
                || url.endsWith(".jpg")
                || url.endsWith(".js")
                || url.endsWith(".css")
        ) {
            return false;
        }

        return true;
    }

    /**
     * Joins the cookies map as name=value; pairs in HashMap iteration order, each ending with ';';
     * e.g. {a=1} gives a=1;. An empty map gives an empty string.
     */
    public String getCookieString(){

        StringBuilder sb = new StringBuilder();

        for(Map.Entry<String,String> entry : cookies.entrySet()) {

            sb.append(entry.getKey() + "=" + entry.getValue() + ";" );
        }

        AppUtil.logDebug("Cookie読出 : " + sb.toString());
        return sb.toString();
    }
}
