/*
 * Bridges page JavaScript to native HTTP. post sends a form-encoded POST through OkHttp, turns the
 * reply (JSON, XML or plain text) into a JavaScript value, and runs the page's success or failure
 * snippets in the WebView; submit posts a form and loads the returned HTML as the page. Both
 * resolve relative paths against AppUtil.getBaseUrl, and they attach the activity's extra headers
 * and cookies only for the app's own scheme and host. Cookies the app host sets in replies flow
 * back through WebCookieJar into the activity's cookie map and the WebView cookie store. Network
 * callbacks run off the UI thread, so each WebView call is posted with runOnUiThread.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    private WebView webView;
    /**
     * Each post or submit call replaces this with the activity's current extraHeaders, so the
     * constructor's map is used only until the first call.
     */
    private HashMap<String, String> headers;
    /**
     * Same user_pref file AppUtil writes to; only the USER-AGENT entry is read here.
     */
    private SharedPreferences preferences;

    /**
     * The context is kept in the public context field, which post, submit, runFailed and the
     * cookie jar later cast to MainActivity, so it must be that activity.
     */
    public JavaScriptInterface(Context context, WebView webView, HashMap<String, String> headers){
        this.context = context;
        this.webView = webView;
        this.headers = headers;
        preferences = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE  );
    }

    /**
     * Called from page script. return_value names the JavaScript variable that receives the parsed
     * reply, and success, failed and complete are script snippets. A successful reply runs success
     * then complete, and errors run failed then complete. The method returns at once because the
     * request is enqueued.
     */
    @JavascriptInterface
    public void post(String url, String param, String return_value, String success, String failed, String complete) {
        AppUtil.logDebug("post\nurl: "+url+"\nparam: "+param+"\nreturn_value: "+return_value+"\nsuccess: "+success+"\n failed: "+failed+"\ncomplete: "+complete);
        try {
            //urlからホストを取得
            String host = url.contains("://") ? new URL(url).getHost() : "";
            //読み込むurlがfullurlの場合
            if(host.length() > 0) {
                //何もしない
            }
            //絶対pathの場合
            else {
                url = AppUtil.getBaseUrl() + url;
                URL checkUrl = new URL(url);
            }
            MainActivity activity = (MainActivity) context;
            boolean appHost = isAppHost(url);

            Request.Builder requestbuilder = new Request.Builder();
            requestbuilder.url(url);

            headers = activity.webClient.extraHeaders;

            // Extra headers and cookies are added only when the scheme and host match the base
            // URL; other hosts get just the User-Agent.
            if (appHost) {
                for (HashMap.Entry<String, String> element : headers.entrySet()) {
                    // 取り出したキーと値のペアを処理する
                    requestbuilder.addHeader(element.getKey(), element.getValue());
                }

                HashMap<String, String> cookies = activity.webClient.cookies;

                // Builds "name=value;" pairs with a trailing semicolon, so {sid=1, lang=ja} gives
                // "sid=1;lang=ja;" in HashMap iteration order.
                StringBuilder cookiestring = new StringBuilder();
                for (HashMap.Entry<String, String> entry : cookies.entrySet()) {
                    // 取り出したキーと値のペアを処理する
                    cookiestring.append(entry.getKey()).append("=").append(entry.getValue()).append(";");

                    //fuel_token
                    if(entry.getKey().equals("fuel_csrf_token")) {
                        // When a fuel_csrf_token cookie exists and param holds an empty
                        // fuel_csrf_token= pair, the cookie value is spliced in. For example,
                        // "a=1&fuel_csrf_token=" with cookie value "abc" becomes
                        // "a=1&fuel_csrf_token=abc". If the only such pair already holds a value,
                        // param is left unchanged.
                        boolean has_token = false;
                        //token有る場所
                        for (String s : param.split("&")) {
                            if (s.startsWith("fuel_csrf_token=")) {
                                if (s.equals("fuel_csrf_token=")) {
                                    has_token = true;
                                } else {
                                    //すでに埋まっている
                                }
                            }
                        }
                        if (has_token) {
                            param = param.replace("fuel_csrf_token=", entry.getKey() + "=" + entry.getValue());
                        }
                    }
                }
                requestbuilder.addHeader("Cookie",cookiestring.toString());
            }
            // If no USER-AGENT is stored, OkHttp rejects the null header value and the catch below
            // runs the failure snippets.
            requestbuilder.addHeader("User-Agent",preferences.getString("USER-AGENT", null));

            RequestBody requestBody = RequestBody.create(MediaType
                    .parse("application/x-www-form-urlencoded"), param);

            requestbuilder.post(requestBody);

            // A new client is built for each call. Its cookie jar only captures cookies the app
            // host sets and supplies none itself, so the Cookie header built above is all the
            // server receives.
            OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();

            CookieManager myCookieManager = new CookieManager();
            myCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            clientbuilder.cookieJar(new WebCookieJar(myCookieManager, this));

            OkHttpClient client = clientbuilder.build();

            Call call = client.newCall(requestbuilder.build());
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppUtil.logError("Exception　"+e.toString());
                    runFailed(failed, complete);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // string() reads the whole body and closes it, so only the error branch
                        // needs an explicit close.
                        String str = response.body().string();
                        AppUtil.logDebug(str);

                        // The reply's first characters choose the handling: an XML declaration
                        // picks the XML converter, a leading { or [ picks JSON, and anything else
                        // is treated as plain text.
                        String json_string = null;
                        //jsonでない場合
                        if( str.startsWith("<?xml version") || (!str.startsWith("{") && !str.startsWith("["))){

                            if (!str.startsWith("<?xml version")) {
                                // Plain text becomes a JavaScript string literal. Double quotes
                                // turn into single quotes and newlines are dropped before quoting,
                                // so He said "hi" followed by a newline becomes "He said 'hi'".
                                json_string = JSONObject.quote(str.replaceAll("\"","'").replaceAll("\n",""));
                            }
                            //xmlの場合
                            else {
                                // Converts the XML into a JavaScript object literal with
                                // single-quoted keys; it is not strict JSON, but it is only ever
                                // evaluated as script. A root element named xml is dropped, nested
                                // elements become nested objects, empty elements become '' and
                                // attributes are not read. For <xml><a>1</a><b><c>x</c></b></xml>
                                // the output is {'a' : 1, 'b' : {'c' : "x", }, }, and JavaScript
                                // accepts the trailing commas.
                                try {
                                    XmlPullParser xmlPullParser = Xml.newPullParser();
                                    //読み込み
                                    xmlPullParser.setInput(new StringReader(str));

                                    //変換したjson textを格納するため
                                    StringBuilder jsonBuilder = new StringBuilder();
                                    // 直前がタグかどうか
                                    boolean prevIsTag = true;
                                    // 直前が開始タグかどうか (入れ子の判定)
                                    boolean prevIsStart = false;
                                    int eventType = xmlPullParser.getEventType();
                                    while (eventType != XmlPullParser.END_DOCUMENT) {
                                        if (eventType == XmlPullParser.START_DOCUMENT) {
                                            jsonBuilder.append("{");
                                        } else if (eventType == XmlPullParser.END_DOCUMENT) {
                                            jsonBuilder.append("}");
                                        } else if (eventType == XmlPullParser.START_TAG) {
                                            if (xmlPullParser.getName().equals("xml")) {
                                                //nothing 消す
                                            } else {
                                                // A start tag right after another start tag opens a
                                                // nested object, which the outer element's end tag
                                                // later closes through the prevIsTag branch.
                                                jsonBuilder.append((prevIsStart ? "{" : "") + "'" + xmlPullParser.getName() + "' : ");
                                                prevIsStart = true;
                                            }
                                        } else if (eventType == XmlPullParser.END_TAG) {

                                            if (xmlPullParser.getName().equals("xml")) {
                                                //nothing 消す
                                            } else {

                                                // Three cases: nothing between the tags gives an
                                                // empty string, a close right after a child's close
                                                // ends the nested object with }, and a close after
                                                // text adds only the separator.
                                                if (prevIsStart) {
                                                    jsonBuilder.append("'', ");
                                                } else if (prevIsTag) {
                                                    jsonBuilder.append("}, ");
                                                } else {
                                                    jsonBuilder.append(", ");
                                                }
                                                prevIsTag = true;
                                                prevIsStart = false;
                                            }
                                        } else if (eventType == XmlPullParser.TEXT && !xmlPullParser.isWhitespace()) {
                                            // Digit-only text is written as a bare number and
                                            // other text as a quoted string, so 42 stays 42 but
                                            // 4.2 becomes "4.2". Whitespace-only text never
                                            // reaches this branch.
                                            String number = "^[0-9]*$";
                                            Pattern pattern = Pattern.compile(number);
                                            java.util.regex.Matcher numbermatcher = pattern.matcher(xmlPullParser.getText());
                                            if (numbermatcher.find()) {
                                                jsonBuilder.append(xmlPullParser.getText());
                                            } else {
                                                jsonBuilder.append(JSONObject.quote(xmlPullParser.getText()));
                                            }
                                            prevIsTag = false;
                                            prevIsStart = false;
                                        }
                                        // 次の要素を取得
                                        eventType = xmlPullParser.next();
                                    }
                                    // The loop stops at END_DOCUMENT, so the brace matching the
                                    // one from START_DOCUMENT is added here.
                                    jsonBuilder.append("}");
                                    json_string = jsonBuilder.toString();
                                } catch (XmlPullParserException e) {
                                    AppUtil.logError("XmlPullParserException　"+e.toString());
                                    runFailed(failed, complete);
                                    return;
                                } catch (Exception e) {
                                    AppUtil.logError("Exception　"+e.toString());
                                    runFailed(failed, complete);
                                    return;
                                }
                            }
                        }
                        else {
                            try {
                                // Gson re-serialises valid JSON as compact text that can be
                                // embedded directly as a script expression; parse errors run the
                                // failure snippets.
                                json_string = JsonParser.parseString(str).toString();
                            } catch (JsonParseException e) {
                                runFailed(failed, complete);
                                return;
                            }
                        }
                        // With return_value "res", success "show(res);" and complete "done();",
                        // this gives var res = {...}; then show(res); then done(); on separate
                        // lines. return_value must be a valid identifier for the script to parse.
                        final String script = "var "+ return_value + " = " + json_string + ";\n" + success + "\n" + complete;
                        AppUtil.logDebug(script);
                        // evaluateJavascript has to run on the UI thread, but OkHttp delivers this
                        // callback on a worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                webView.evaluateJavascript(script, null);
                            }
                        });
                    } else {
                        // Non-2xx replies close the response and run the failure snippets, as
                        // onFailure does for transport errors.
                        response.close();
                        runFailed(failed, complete);
                    }
                }
            };
            call.enqueue(callback);
        } catch (MalformedURLException e) {
            AppUtil.logError("MalformedURLException　"+e.toString());
            runFailed(failed, complete);
        } catch (Exception e) {
            AppUtil.logError("Exception　"+e.toString());
            runFailed(failed, complete);
        }
    }

    //ページのfailedとcompleteをUIスレッドで実行する
    private void runFailed(final String failed, final String complete) {
        ((MainActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two snippets are joined with nothing between them, so failed must end with a
                // statement separator such as ; for complete to run as its own statement.
                webView.loadUrl("javascript:"+ failed + complete, null);
            }
        });
    }

    /**
     * Posts form data like post, but loads the reply as the WebView's page instead of handing it
     * to script. No snippets are run, and failures only reach the logging method, which writes
     * nothing.
     */
    @JavascriptInterface
    public void submit(String url, String param) {
        try {
            //urlからホストを取得
            String host = url.contains("://") ? new URL(url).getHost() : "";
            //読み込むurlがfullurlの場合
            if(host.length() > 0) {
                //何もしない
            }
            //絶対pathの場合
            else {
                url = AppUtil.getBaseUrl() + url;
                URL checkUrl = new URL(url);
            }
            // url is reassigned above, so the callback needs a final copy. It becomes the base URL
            // that relative links and scripts in the loaded page resolve against.
            final String finalUrl = url;
            MainActivity activity = (MainActivity) context;
            Request.Builder requestbuilder = new Request.Builder();

            requestbuilder.url(url);

            headers = activity.webClient.extraHeaders;
            if (isAppHost(url)) {
                for (HashMap.Entry<String, String> element : headers.entrySet()) {
                    // 取り出したキーと値のペアを処理する
                    requestbuilder.addHeader(element.getKey(), element.getValue());
                }
                // Unlike post, the Cookie header comes from the activity's getCookieString, and no
                // CSRF token is spliced into param.
                requestbuilder.addHeader("Cookie",activity.getCookieString());
            }
            requestbuilder.addHeader("User-Agent",preferences.getString("USER-AGENT", null));

            RequestBody requestBody = RequestBody.create(MediaType
                    .parse("application/x-www-form-urlencoded"), param);

            requestbuilder.post(requestBody);

            OkHttpClient.Builder clientbuilder = new OkHttpClient.Builder();

            CookieManager myCookieManager = new CookieManager();
            myCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            clientbuilder.cookieJar(new WebCookieJar(myCookieManager, this));

            OkHttpClient client = clientbuilder.build();

            Call call = client.newCall(requestbuilder.build());
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppUtil.logError("Exception　" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String str = response.body().string();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //urlを元に移動
                                activity.webView.loadDataWithBaseURL(finalUrl, str, "text/html", "utf-8", "");
                            }
                        });
                    } else {
                        response.close();
                    }
                }
            };
            call.enqueue(callback);
        } catch (MalformedURLException e) {
            AppUtil.logError("MalformedURLException　"+e.toString());
        } catch (Exception e) {
            AppUtil.logError("Exception　"+e.toString());
        }
    }

    private static boolean isAppHost(String url) throws MalformedURLException {
        URL target = new URL(url);
        URL base = new URL(AppUtil.getBaseUrl());
        return target.getProtocol().equalsIgnoreCase(base.getProtocol())
                && target.getHost().equalsIgnoreCase(base.getHost());
    }



    /**
     * A cookie jar that only records. Replies from the app's scheme and host copy each cookie's
     * name and value into the activity's cookie map and the WebView cookie store, while
     * loadForRequest adds nothing to requests.
     */
    public class WebCookieJar implements CookieJar {
        JavaScriptInterface owner;

        public WebCookieJar(CookieManager cookieManager, JavaScriptInterface owner) {

            this.owner = owner;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            //アプリのホストから受け取ったCookieを全部保存する
            HttpUrl base = HttpUrl.get(AppUtil.getBaseUrl());
            // Scheme and host must match exactly. A null map on the activity is replaced by a new
            // one, so later post calls find a map to iterate.
            if(url!=null && cookies!=null && url.scheme().equals(base.scheme()) && url.host().equals(base.host())) {
                MainActivity activity = (MainActivity) owner.context;
                HashMap<String, String> hashcookies = activity.webClient.cookies;
                if (hashcookies == null) {
                    hashcookies = new HashMap<String, String>();
                }
                for (Cookie cookie : cookies) {
                    hashcookies.put(cookie.name(), cookie.value());
                    // Only name=value reaches the WebView store, so attributes from the reply such
                    // as path or expiry are not carried over.
                    activity.cookieManager.setCookie(AppUtil.getBaseUrl(), cookie.name() + "=" + cookie.value() + ";");
                }
                activity.webClient.cookies = hashcookies;
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return new ArrayList<Cookie>();
        }
    }

    /**
     * WebCookieJar reads this through owner.context, and post, submit and runFailed cast it to
     * MainActivity.
     */
    public Context context;
}
