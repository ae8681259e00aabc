/*
 * Hosts a WebView game and ties it to native services: Google Play in-app billing, Tapjoy ad
 * placements, AppsFlyer attribution, Firebase Analytics and local playback of downloaded voice and
 * BGM files. Start-up runs from onCreate through the surface callback into onVideoFinished. That
 * step either shows a bundled region-selection page or, when a base URL is known, sets up
 * attribution and ads, downloads sound files, and then replays a saved purchase or loads the home
 * page. A purchase runs startPurchase, billing setup, an inventory query, the Play purchase flow,
 * and then a server receipt check on a worker thread; on success it consumes the item, reports
 * revenue and opens the shop finish page. The request headers, the web client's cookie map, the
 * shared preferences and mainHandler are shared by these paths, and worker threads reach the UI
 * only through posted Runnables.
 */
package info.zenberex.fwe.nexuscodeplus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.ads.mediation.tapjoy.TapjoyAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.nexuscodeplus.billing.BillingHelper;
import info.zenberex.fwe.nexuscodeplus.billing.BillingResult;
import info.zenberex.fwe.nexuscodeplus.billing.Inventory;
import info.zenberex.fwe.nexuscodeplus.billing.Purchase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Tapjoy placement and video listener, so each placement fetched in
 * requestTapjoyPlacements reports back here. Video callbacks arrive only for the placements given
 * setVideoListener(this).
 */
public class MainActivity extends Activity implements TJPlacementListener, TJPlacementVideoListener{
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer videoPlayer;
    MediaPlayer bgmPlayer;
    /**
     * True only after pauseMedia paused a BGM player that was playing, so resumeMedia restarts
     * what the app paused and not a player that was idle or finished.
     */
    boolean bgmPaused;
    MediaPlayer voicePlayer;
    /**
     * Follows the same rule as bgmPaused for the voice player; playVoice and stopVoice reset it to
     * false.
     */
    boolean voicePaused;


    private BillingHelper billingHelper;
    /**
     * Set by startPurchase and read later by the inventory and purchase callbacks and by
     * buildPaymentMap; starting another purchase overwrites both ids.
     */
    String productId;
    String paymentId;

    /**
     * Replaced in onCreate by the stored value, which is null when nothing was stored, so later
     * code checks for both null and empty.
     */
    String socialId = "";
	String rewardParam;
    String pendingData;

    private SharedPreferences prefs;
    /**
     * Built once in onCreate and reused for WebView loads, the script bridge, sound downloads and
     * the direct HTTP calls to the server.
     */
    private HashMap<String, String> headers;

    private ImageView loadingView;

    CookieManager cookieManager;
    public WebView webView = null;
    public AppWebViewClient webClient = new AppWebViewClient();

    String currentVoiceFile = "";

    /**
     * Maps each store product id from the server's product list to the value passed as the first
     * argument of the page's setPrice call. It is filled on a worker thread in fetchStorePrices
     * and read again inside posted Runnables.
     */
    HashMap<String,String> productIdMap;


    /**
     * These stay null until requestTapjoyPlacements runs after a Tapjoy connection; the ticket and
     * HP placements are created only when the country code is JP.
     */
    TJPlacement currencyShopPlacement;
    TJPlacement insufficientTicketPlacement;
    TJPlacement insufficientHpPlacement;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from the
     * billing and download threads run on the UI thread, where the WebView and views may be
     * touched.
     */
    final Handler mainHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        
        super.onCreate(savedInstanceState);

        // Blocking the main thread for 1.5 seconds keeps the launch window on screen before
        // setTheme swaps in the app theme; an interrupt just ends the wait early.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
        }

        setTheme(R.style.AppTheme);//スプラッシュ切り替え
        setContentView(R.layout.activity_main);

        AppUtil.setContext(MainActivity.this);//コンテキストを設定

        // Binds straight to the Play Store billing service. billingService stays null until
        // onServiceConnected fires, and fetchStorePrices and verifyPurchase use it on the
        // assumption that the bind has completed.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // bind service
        bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);

        // The user_pref file holds the social id, the user agent and the pending payment backup
        // that are read elsewhere in this class.
        prefs = this.getSharedPreferences(
                "user_pref", MODE_PRIVATE);
        //共通ヘッダーを生成

        headers = new HashMap<String, String>();

        headers.put("X-NOVEL-APPLICATION","gl");//アプリケーション種別
        // Sends the numeric versionCode; if the package lookup fails, getAppVersionCode returns 0
        // and that 0 is sent as it is.
        headers.put("X-APPLICATION-VERSION",String.valueOf(MainActivity.getAppVersionCode(this)));//バージョン

        socialId = prefs.getString("X-Open-Social-Id", null);//ID取得

        // The id header goes into this map only here, from an id stored earlier. An id that
        // storeResponseHeaders saves during this run reaches the map at the next onCreate.
        if(socialId != null){
            headers.put("X-Open-Social-Id", socialId);//IDを設定
        }

        webClient.extraHeaders = headers;//Web用ヘッダーに追加

        webClient.context = this;

        webView = findViewById(R.id.mainWebView);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.flush();

        webView.setWebViewClient(webClient);
        webView.getSettings().setAppCacheEnabled(true); // appcache 有効化
        webView.getSettings().setJavaScriptEnabled(true); // javascript 有効化
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // window.open有効化
        webView.getSettings().setDomStorageEnabled(true);  // Webstorage利用
        //JavaScriptInterfaceオブジェクトのインスタンス化
        JavaScriptInterface jsi = new JavaScriptInterface(this, webView, headers);
        //JavaScriptのインターフェイスと関連づける
        webView.addJavascriptInterface(jsi, "android");

        // The loading indicator starts hidden; fetchStorePrices later turns it on and off.
        setLoading(false);

        //ユーザーエージェント取得
        WebView wv = new WebView(this);
        // A separate WebView that is never attached is created only to read the default user
        // agent. It is saved so that the direct HTTP requests in verifyPurchase and
        // fetchStorePrices send the same user agent as the page.
        String userAgent = wv.getSettings().getUserAgentString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(
                "USER-AGENT", userAgent);
        editor.apply();

        // The returned instance is not kept; the call only makes sure the Analytics instance
        // exists.
        FirebaseAnalytics.getInstance(this);
        //　動画再生準備
        initSurface();

        
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView != null){
            // 別のアクティビティ（か別のアプリ）に移行したことで、Webビューも一時停止状態にする
            webView.onPause();
        }
        //背景音停止
        pauseMedia();
    }

    /**
     * Reads the JSON saved by buildPaymentMap. Gson returns null for a missing value, so no backup
     * gives false. A present backup is sent again through verifyPurchase, which loads the finish
     * page or the home page by itself; that is why the caller loads the home page only on false.
     */
    private boolean restorePaymentBackup() {

        Gson gson = new Gson();

        // Parsing with the raw Map.class works because every value written to the backup is a
        // string, and Gson leaves out null values when it serializes.
        Map<String, String> payment = gson.fromJson(
                prefs.getString("PAYMENT_BACKUP", null),
                Map.class);
        if (payment!=null){
            verifyPurchase(payment);
            return true;
        }
        return false;

    }

    /**
     * Pauses only players that are playing and flags them, leaving stopped or finished players
     * alone; it is used in onPause and before a Tapjoy placement is shown.
     */
    private void pauseMedia() {
        if(bgmPlayer != null){

            if(bgmPlayer.isPlaying()) {
                // 再生中のメディアがあれば一時停止する
                bgmPlayer.pause();
                bgmPaused = true;
            }
        }
        if(voicePlayer != null){
            if(voicePlayer .isPlaying()) {
                // 再生中のメディアがあれば一時停止する
                voicePlayer.pause();
                voicePaused = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(webView != null){
            // アクティビティに戻ったので、Webビューを再開する
            webView.onResume();
        }
        //背景音再開
        resumeMedia();
    }

    /**
     * Restarts only the players flagged by pauseMedia and clears their flags; called from onResume
     * and after a placement's video completes.
     */
    private void resumeMedia() {
        if(bgmPlayer != null){

            if(bgmPaused) {
                // 一時停止したメディアを再開する
                bgmPlayer.start();
                bgmPaused = false;
            }
        }
        if(voicePlayer != null){
            if(voicePaused) {
                // 一時停止したメディアを再開する
                voicePlayer.start();
                voicePaused = false;
            }
        }
    }


    /**
     * Tapjoy's activity start and stop hooks are paired here in onStart and onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Tapjoy
        Tapjoy.onActivityStart(this);
        AppUtil.trackAppLaunch(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Tapjoy
        Tapjoy.onActivityStop(this);
    }

    /**
     * The Tapjoy purchase and reward callbacks bring this activity back with CLEAR_TOP and
     * SINGLE_TOP; the new intent is passed up and not otherwise read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Tears down in order: the WebView, the billing helper, the service binding, then both media
     * players. billingHelper is set to null so that billing callbacks still in flight see null and
     * return early.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(webView != null){
            //WebView破棄
            webView.destroy();
        }

        if(billingHelper!= null){
            billingHelper.dispose();//解放
        }
        billingHelper = null;

        if(billingConnection != null){
            // Matches the bindService call made in onCreate.
            unbindService(billingConnection);
        }
        //メディア停止
        stopBgm();//BGM
        stopVoice();//Voice
    }


    /**
     * Holds the billing binder as an IInAppBillingService proxy while connected; a disconnect
     * resets it to null.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };
    IInAppBillingService billingService;

    /**
     * Request code passed to the Play purchase flow through launchBilling; onActivityResult hands
     * every result to billingHelper, which decides whether a code is its own.
     */
    private static final int RC_BILLING = 11000;


    /**
     * Runs when the surface view's surface exists. It fades the cover image out and moves on to
     * onVideoFinished right away. Releasing videoPlayer when the surface is destroyed keeps a
     * player from outliving its surface.
     */
    private final SurfaceHolder.Callback surfaceCallback =
            new SurfaceHolder.Callback(){

                public void surfaceCreated(SurfaceHolder holder){
                    try {
                        ImageView fadeView = findViewById(getResources().getIdentifier("videoFadeView","id",getPackageName()));

                        // Alpha goes from 1 to 0 after a 500 ms offset over 1000 ms, so the cover
                        // is gone 1.5 s after the surface appears; setFillAfter keeps it
                        // transparent afterwards.
                        AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                        animation.setStartOffset(500);
                        animation.setDuration(1000);
                        animation.setFillAfter(true);

                        fadeView.startAnimation(animation);
                        onVideoFinished();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){

                }

                public void surfaceDestroyed(SurfaceHolder holder){
                    if(videoPlayer != null) {
                        videoPlayer.release();
                        videoPlayer = null;
                    }
                }
            };

    /**
     * Only registers the callback; all later start-up work waits for surfaceCreated, which fires
     * once the surface view's surface has been created.
     */
    void initSurface(){
        surfaceView = findViewById(R.id.surfaceView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * Video終了時に実行される
     */
    void onVideoFinished(){
        // Hides the skip button and stops any video still playing before the next page loads.
        Button btnVideoSkip = findViewById(getResources().getIdentifier("videoSkipButton","id",getPackageName()));
        btnVideoSkip.setVisibility(View.GONE);
        if(videoPlayer != null && videoPlayer.isPlaying()){
            videoPlayer.stop();

        }

        // Every server URL here is built from the base URL. With a base URL, the server start-up
        // path runs; without one, only the bundled region-selection page can load.
        if(AppUtil.hasBaseUrl()){
            initAttributionAndLoad();
        } else {
            loadRegionPage();
        }
        ImageView fadeView = findViewById(getResources().getIdentifier("videoFadeView","id",getPackageName()));
        // This second fade runs from 0 to 1 over one second without fill, so the cover returns to
        // its normal alpha, and onAnimationEnd then hides it together with the surface.
        AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        fadeView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
				//スレッドでViewを非表示
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (surfaceView != null) {
                            surfaceView.setVisibility(View.GONE);
                        }
                        fadeView.setVisibility(View.GONE);
                    }
                });

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * connectFlags is empty, so the SDK's default connect options apply. The listener only
     * forwards the result, and only success leads on to requestTapjoyPlacements.
     */
    void connectTapjoy(){
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();

        //GCMセット
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");//GCM_SENDER_ID

        Tapjoy.connect(getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener()
        {
            @Override
            public void onConnectSuccess()
            {
               MainActivity.this.onTapjoyConnected();
            }

            @Override
            public void onConnectFailure()
            {
                MainActivity.this.onTapjoyConnectFailure();
            }
        });
    }




    public void onTapjoyConnectFailure(){
        // タップジョイコネクション失敗
        AppUtil.logError("Tapjoy SDK connect fail");
    }

    public void onTapjoyConnected(){
        // タップジョイコネクション成功
        AppUtil.logDebug("Tapjoy SDK connected");
        // Points Tapjoy at this activity and tags it with the social id when one is known.
        // Placements are fetched only now, because requestTapjoyPlacements does nothing while
        // Tapjoy is disconnected.
        Tapjoy.setActivity(this);

        // socialId may be an empty string here; only null is skipped.
        if (socialId != null){
            Tapjoy.setUserID(socialId);
        }


        //プレースメントを取得
        requestTapjoyPlacements();
    }

    /**
     * Guards the one-time SDK setup in initAttributionAndLoad. It belongs to this instance, so a
     * recreated activity runs the setup again.
     */
    boolean appsFlyerInitialized = false;
    /**
     * Tag of the last rewarded placement requested; requestRewardedAd and showAdPlacement compare
     * against it to avoid asking for the same tag twice in a row.
     */
    String lastRewardPlacement = "";
    /**
     * On the first call it connects Tapjoy and starts AppsFlyer; later calls only refresh
     * placements, which needs Tapjoy to be connected already. Every call then downloads the sound
     * files from the base URL. Only a successful download leads on to a purchase replay or the
     * home page; a failed download leaves the current page as it is.
     */
    void initAttributionAndLoad(){

        AppUtil.initTags();

        if(!appsFlyerInitialized){
            appsFlyerInitialized = true;
            connectTapjoy();
            // IMEI collection is turned off, and the Android ID is handed to AppsFlyer instead for
            // matching conversions.
            AppsFlyerLib.getInstance().setCollectIMEI(false);

            //コンバージョンに使用するAndroidId取得＆セット

            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            AppUtil.logDebug("androidId:"+androidId);

            AppsFlyerLib.getInstance().setAndroidIdData(androidId);


            // Each callback only logs the attributes or the error; none of the conversion data is
            // stored or used.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener(){
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData){
                    for (String attrName : conversionData.keySet()) {
                        AppUtil.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }
                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    AppUtil.logDebug("[AppsFlyer] error getting conversion data: " + errorMessage);
                }
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        AppUtil.logDebug("[AppsFlyer] attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }
                public void onAttributionFailure(String errorMessage) {
                    AppUtil.logDebug("[AppsFlyer] error onAttributionFailure : " +  errorMessage);
                }
            };
            //AppsFlyer 初期化
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
            // init registers the key and the listener; startTracking then begins reporting for the
            // application.
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
        }else{
            //プレースメントを取得
            requestTapjoyPlacements();
        }

        //ダウンロードタスク
        SoundFileDownloadTask downloadTask = new SoundFileDownloadTask(this);
        //リスナーセット
        downloadTask.setListenerAndHeaders(new SoundFileDownloadTask.DownloadListener(){
            @Override
            public void onResult(Boolean isSuccessful) {
                super.onResult(isSuccessful);
                AppUtil.logDebug( "HTTPFileDownload : 非同期処理が終了しました。" );

                // On success, a saved payment is replayed first if one exists, and that replay
                // loads the next page itself; otherwise the home page loads.
                if(isSuccessful) {
                    AppUtil.logDebug("サウンド読み込み成功");
                    //復旧が必要な場合は復旧動作を実行（完了後にホーム遷移させる)
                    if(!restorePaymentBackup()){
                        //TOPページを呼び出す
                        loadHomePage();
                    }
                }else{
                    AppUtil.logDebug("サウンド読み込み失敗");
                }
            }
        },headers);
        //実行
        downloadTask.execute(AppUtil.getBaseUrl());
    }


    /**
     * Builds a Cookie header value from the web client's cookie map, writing each entry as
     * name=value followed by a semicolon. For example, entries sid=1 and lang=ja give
     * sid=1;lang=ja; in the map's iteration order.
     */
    public String getCookieString(){
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> set = webClient.cookies.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();
        while(iterator.hasNext()){
            Map.Entry<String, String> me = iterator.next();
            sb.append(me.getKey() + "=" + me.getValue() + ";");
        }
        AppUtil.logDebug("Cookie読出 : "+ sb.toString());
        return sb.toString();
    }
    void loadRegionPage(){

        //地域選択ページを読み込む
        if(webView != null) {
            String baseUrl = "file:///android_asset/html/";
            //jsファイル読み込みのためのbaseUrl
            String html = "select_region";//拡張子不要
            String url = baseUrl+html+".html";
            webView.loadUrl(url);
        }
    }


    /**
     * Tells the page's BGM code the media volume as a fraction from 0 to 1. With volume 7 of 15
     * the script is javascript:bgmFnc.volume(0.46666667). The cast applies to streamVolume before
     * the division, so the result is a float and not a truncated int. It calls the WebView, so it
     * must run on the UI thread.
     */
    public void updateBgmVolume() {
        // 自身の音量
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        int streamVolume = audioManager.getStreamVolume(streamType);
        int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
        String jsUrl = "javascript:bgmFnc.volume(" + (float) streamVolume/ streamMaxVolume + ")";
        webView.loadUrl(jsUrl, null);
    }

    /**
     * Turns a fraction into a stream step: volume 0.5 with a maximum of 15 gives Math.round(7.5) =
     * 8. FLAG_SHOW_UI shows the system volume panel. updateBgmVolume then reports the rounded
     * value back to the page, which can differ slightly from the input.
     */
    public void setVolume(float volume) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;
        int streamMaxVolume = audioManager.getStreamMaxVolume(streamType);
        int setVolume = Math.round(streamMaxVolume * volume);
        audioManager.setStreamVolume(streamType, setVolume, AudioManager.FLAG_SHOW_UI);
        //背景音用に音量設定を通知
        updateBgmVolume();
    }
    /**
     * Copies Set-Cookie values into the web client's cookie map, and saves the first
     * X-Open-Social-Id value when no id is known yet. It is called from verifyPurchase's worker
     * thread, so it touches no views.
     */
    public void storeResponseHeaders(Map<String, List<String>> headers)
    {
        AppUtil.logDebug("ヘッダー: " + headers);
        //ヘッダーを取得する


        if (headers.containsKey("Set-Cookie")) {
            //Cookie保存
            List<String> cookies = headers.get("Set-Cookie");
            if (cookies != null) {
                if (webClient.cookies == null) {
                    webClient.cookies = new HashMap<String, String>();
                }
            }
            for (String s : cookies) {
                // Keeps only the part before the first semicolon and splits it at the first '=';
                // the header sid=a=b; Path=/ stores sid with value a=b.
                String[]  nameValue = s.split(";")[0].split("=", 2);
                webClient.cookies.put(nameValue[0],nameValue[1]);
            }
        }
        // This method never replaces an id that is already held; only the first id from the server
        // is stored, in the field, in Tapjoy and in prefs.
        if (socialId == null || socialId.length() == 0) {
            if (headers.containsKey("X-Open-Social-Id")) {
                //SOCIAL_IDヘッダーが設定されている場合は取得＆保存
                socialId = headers.get("X-Open-Social-Id").get(0);

                // Opens the same user_pref file as prefs; the id saved here is put into the
                // request headers at the next onCreate.
                SharedPreferences.Editor editor = getSharedPreferences("user_pref", MODE_PRIVATE).edit();
                editor.putString(
                        "X-Open-Social-Id",socialId);

                if(socialId != null) {
                    AppUtil.logDebug("social_id set");
                    Tapjoy.setUserID(socialId);
                }

                editor.apply();
            }

        }

    }

	

	
	/**
	 * Builds the reward callback name from the placement name and passes rewardParam through
	 * unchanged as its argument. For a placement named Sample and rewardParam 1, the script is
	 * javascript:admob.getSample(1), and a null rewardParam is written as the word null. The
	 * evaluation is posted to the WebView so it runs on the UI thread, and its result is only
	 * logged.
	 */
	void notifyAdRewardJs(final String rewardId)
    {
		//広告視聴完了後に呼び出される
        //動画呼び出し時に指定されたパラメータを報酬イベントに引き渡す
        
        final String script = "javascript:admob.get" + rewardId + "(" + rewardParam + ")";
        AppUtil.logDebug(script);
        AppUtil.logDebug(lastRewardPlacement);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:" + s);
                    }
                });
            }
        });

    }

    /**
     * Records the tag as the current rewarded placement. For the ticket and HP tags it also
     * requests their Tapjoy content so that it is ready before it is shown. Repeated calls with
     * the same tag do nothing.
     */
    private void requestRewardedAd(String placementTag){
        if(lastRewardPlacement.equals(placementTag)){
            //同一ならなにもしない
            return;
        }
        //表示広告が異なるので、設定して変更
        lastRewardPlacement = placementTag;

        AppUtil.logDebug("startLoad RewardedVideoAd: " + lastRewardPlacement);

        Bundle bundle = new TapjoyAdapter.TapjoyExtrasBundleBuilder().build();
        AdRequest mAdRequest =
            new AdRequest.Builder().addNetworkExtrasBundle(TapjoyAdapter.class,bundle).build();//インスタンス生成

        if(placementTag.equals(AppUtil.insufficientHpTag)){
            //体力回復ポップアップの場合は先に開いておく
            insufficientHpPlacement.requestContent();
        }else if(placementTag.equals(AppUtil.insufficientTicketTag)){
            //補充券ポップアップの場合先に開いておく
            insufficientTicketPlacement.requestContent();
        }
    }


    public void loadHomePage(){
        //トップページを読み込む
        if(webView != null) {
            // Loads game/top/index under the base URL with the shared headers, so the server sees
            // the app type, the version and any stored social id on this request.
            String url = AppUtil.getBaseUrl() + "game/top/index";
            webView.loadUrl(url, headers);
        }
    }



    /**
     * Packs a purchase into the fields the server check needs and saves them as JSON under
     * PAYMENT_BACKUP before returning. The receipt is the original purchase JSON in URL-safe
     * Base64 without line breaks. The saved copy lets restorePaymentBackup resend the check on a
     * later start if the app stops before the server answers.
     */
    private Map<String,String> buildPaymentMap(Purchase purchase) {
        String purchaseData = purchase.getOriginalJson();
        // getBytes uses the platform charset, which is UTF-8 on Android.
        String receipt = Base64.encodeToString(purchaseData.getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP);

        Map<String,String> payment = new HashMap<String,String>();
        payment.put("orderId", purchase.getOrderId());
        payment.put("signature", purchase.getSignature());
        payment.put("token",purchase.getToken());
        payment.put("receipt", receipt);
        payment.put("paymentId", paymentId);
        payment.put("productId", productId);


        //プリファレンスに退避保存

        Gson gson = new Gson();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PAYMENT_BACKUP",gson.toJson(payment));
        editor.apply();

        return payment;
    }

    /**
     * Posts the receipt, the signature and the payment id with status=2 to game/shop/callback on a
     * new thread. For receipt R, signature S and payment id 7, the body is
     * receipt=R&signature=S&paymentId=7&status=2. Values are joined as they are, without URL
     * encoding.
     */
    private void verifyPurchase(Map<String,String> payment){

        String postParam = "receipt="+(String)payment.get("receipt")
                +"&signature="+(String)payment.get("signature")
                +"&paymentId="+(String)payment.get("paymentId")
                +"&status="+2;

        
        // Values are copied into final locals so that the anonymous Runnable can capture them.
        final String targetUrl = AppUtil.getBaseUrl() + "game/shop/callback";
        final String params = postParam;
        final Map<String,String> purchaseData = payment;
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {

                    URL url = new URL(targetUrl);
                    HttpURLConnection connection = null;
                    //接続
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");

                    AppUtil.logDebug("PaymentServerCheck: " + targetUrl);
                    AppUtil.logDebug("Post params: " + params);
                    //ヘッダー
                    for (String key : headers.keySet()) {
                        connection.addRequestProperty(key, headers.get(key));
                    }
                    //クッキー
                    String cookies = webClient.getCookieString();
                    // The cookie string comes from the web client's own getCookieString, not from
                    // this class's method of the same name.
                    connection.addRequestProperty("Cookie", cookies);

                    // Uses the user agent saved in onCreate, so the request carries the same agent
                    // string as the WebView.
                    connection.setRequestProperty("User-Agent", prefs.getString("USER-AGENT",null));

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // setDoOutput allows a request body. The body is written after connect on the
                    // open connection, and closing the PrintStream ends the body.
                    connection.connect();

                    //パラメータ
                    PrintStream ps = new PrintStream(connection.getOutputStream());
                    ps.print(params);
                    ps.close();



                    // Reading the header fields waits for the response; new cookies and a first
                    // social id are saved from it.
                    storeResponseHeaders(connection.getHeaderFields());//Cookie保存
                    //レスポンス
                    String status = connection.getHeaderField("Status");//ステータスコードチェック
                    if (status.equals("200")) {
                        String token = (String) purchaseData.get("token");
                        try {
                            //expenditureApi=3に対応
                            int consumeRes = billingService.consumePurchase(3,getPackageName(), token);
                            AppUtil.logDebug("アイテム消費 response：" + consumeRes);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        try{
                            // Fetches the product's details again, sends the same JSON to Tapjoy
                            // and turns its price into AppsFlyer revenue. Any failure here is only
                            // logged and does not stop the backup removal below.
                            ArrayList<String> ids = new ArrayList<String>();
                            String productId = (String) purchaseData.get("productId");
                            ids.add(productId);
                            Bundle params = new Bundle();
                            params.putStringArrayList("ITEM_ID_LIST",ids);
                            //取得値も3を設定
                            Bundle skuDetails =
                                    billingService.getSkuDetails(3,
                                            getPackageName(), "inapp", params);
                            ArrayList<String> responseList;
                            responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            Map<String,Object> afparams;
                            String thisResponse = responseList.get(0);
                            //タップジョイへ送信
                            Tapjoy.trackPurchase(thisResponse, null,null,null);

                            //アプリフライヤーへのachievement
                            JSONObject object = new JSONObject(thisResponse);
                            // price_amount_micros is read as a double before the division, so
                            // 1200000000 micros become 1200.0 and 990000 becomes 0.99.
                            double priceToSend = object.getDouble("price_amount_micros") / 1000000;
                            afparams = new HashMap<String, Object>();
                            afparams.put("af_content_id", object.getString("productId"));
                            afparams.put("af_content_type", object.getString("title"));
                            afparams.put("af_revenue",priceToSend);
                            afparams.put("af_currency",object.getString("price_currency_code"));
                            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", afparams);
                        }catch (NullPointerException e){
                            e.printStackTrace();
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        //退避削除
                        mainHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                //バックアップがあれば削除する
                                Gson gson = new Gson();

                                // Parsed only to check that a backup exists; its values are not
                                // used.
                                Map<String, String> payment = gson.fromJson(
                                        prefs.getString("PAYMENT_BACKUP", null),
                                        Map.class);
                                if (payment != null) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("PAYMENT_BACKUP");
                                    editor.apply();
                                }

                                String homeUrl = AppUtil.getBaseUrl() + "game/shop/buyfinish";
                                webView.loadUrl(homeUrl, headers);
                            }
                        });

                    }else{

                        /*HTTPエラーの場合は購入エラー*/
                        AppUtil.logError("レシート認証エラー: " + status);
                        // A rejected receipt sends the user to the home page and leaves the backup
                        // in place for a later retry.
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                //トップページへ遷移
                                loadHomePage();
                            }
                        });
                    }
                    connection.disconnect();

                } catch (MalformedURLException e) {
                    // Connection and other errors are only logged; no page is loaded and the
                    // backup stays.
                    AppUtil.logError("MalformedURLException　" + e.toString());
                } catch (ProtocolException e) {
                    AppUtil.logError("ProtocolException　" + e.toString());
                } catch (java.io.IOException e) {
                    AppUtil.logError("IOException　" +  e.toString());
                } catch (Exception e) {
                    AppUtil.logError("Exception　" + e.toString());
                }


            }
        });
        thread.start();
    }

    /**
     * Returns the package's versionCode, or 0 when the package manager cannot find this package.
     */
    public static int getAppVersionCode(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppUtil.logError(e.toString());
        }
        return versionCode;
    }


    //----- Tapjoyプレースメントリクエストのコールバック ------
    // 準備完了
    @Override
    public void onRequestSuccess(TJPlacement placement)
    {
		// A successful request only means the server answered; showing still waits for
		// isContentReady, which showAdPlacement and showTapjoyPlacement check.
		AppUtil.logDebug("onRequestSuccess for placement " + placement.getName());
    }
        // 準備失敗
    @Override
    public void onRequestFailure(TJPlacement placement, TJError error)
    {
        AppUtil.logError("onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }
    @Override
    public void onContentReady(TJPlacement placement)
    {
        AppUtil.logDebug("onContentReady for placement " + placement.getName());
        // 準備完了時
    }


    // Tapjoyイベント

    @Override
    public void onContentShow(TJPlacement placement) {
        AppUtil.logDebug("onContentShow for placement " + placement.getName());
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        // After a placement closes, placements are requested again so that the next show has fresh
        // content: the currency shop one when its name matches, and in JP both the ticket and HP
        // ones every time.
        AppUtil.logDebug("onContentDismiss for placement " + placement.getName());
        // 広告が表示終了したのでplacementsをあらかじめ読み込んでおく
        if (placement.getName().equals(AppUtil.currencyShopTag)){
            if(currencyShopPlacement != null) {
                currencyShopPlacement.requestContent();
            }
        }
        if(AppUtil.getCountryCode().equals("JP")){
            insufficientTicketPlacement.requestContent();
            insufficientHpPlacement.requestContent();
        }
    }

    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {

        // 広告がインアプリチェック要求を送信したときの処理
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        tjActionRequest.completed();

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        // 広告はリワードチェック要求を送信しました
        Intent intent = new Intent(getApplicationContext(),MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        tjActionRequest.completed();
    }

    /**
     * Handles the play and stop commands from the page; any other command is ignored. play opens
     * the named file from the app's private files. If the file is missing, it downloads the sound
     * files and, once the file exists, calls itself again with the same arguments.
     */
    public void playVoice(String command,String param) {
        if(command.equals("play")) {
            // Asking for the file that is already current is ignored. currentVoiceFile is cleared
            // when stopVoice releases the player and when the voice has played to its end.
            if (currentVoiceFile.equals(param)) return;//既に再生中のファイルは変更なし

            // 準備済みの可能性あり
            // 再生リセット
            stopVoice();

            //nullチェック
            if(param == null) {
                AppUtil.logError("エラー：ファイル名がない");
                return;
            }
            try {
                String fileName = param;
                // The player keeps its own reference to the descriptor, so the stream can be
                // closed as soon as the data source is set.
                FileInputStream fis = openFileInput(fileName);
                //プレイヤー作成
                voicePlayer = new MediaPlayer();
                //サウンド設定
                voicePlayer.setDataSource(fis.getFD());
                fis.close();
                //音量コントロールを設定
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                // ループを無効化
                voicePlayer.setLooping(false);

                //準備
                voicePlayer.prepare();
                //再生
                voicePlayer.start();

                currentVoiceFile = fileName;
                voicePaused = false;

                // The listener is attached after start. It clears currentVoiceFile so the same
                // file can be played again, but the player itself is kept until the next
                // stopVoice.
                voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    //音楽再生が終わったら呼び出される
                    public void onCompletion(MediaPlayer mp) {

                        AppUtil.logDebug("再生終了");
                        currentVoiceFile = "";

                    }
                });
            } catch (FileNotFoundException e) {
                //該当ファイルなし
                e.printStackTrace();
                voicePlayer = null;

                //ダウンロードタスク
                SoundFileDownloadTask downloadTask = new SoundFileDownloadTask(this);
                //リスナーセット
                downloadTask.setListenerAndHeaders(new SoundFileDownloadTask.DownloadListener() {
                    @Override
                    public void onResult(Boolean isSuccessful) {
                        super.onResult(isSuccessful);
                        AppUtil.logDebug("HTTPFileDownload : 非同期処理が終了しました。");

                        // Retries only after a successful download and only if the file now
                        // exists, so a file that is still missing after the download ends the
                        // attempt there.
                        if (isSuccessful) {
                            AppUtil.logDebug("サウンド読み込み成功");
                            //再度呼び出す
                            if (getFileStreamPath(param).exists()) {
                                //ファイルがダウンロードされた場合は再度呼び出し
                                playVoice(command,param);
                            }

                        } else {
                            AppUtil.logDebug("サウンド読み込み失敗");
                        }
                    }
                }, headers);
                //実行
                downloadTask.execute(AppUtil.getBaseUrl());

            } catch (IOException ie) {
                // Other read or prepare errors are logged; a player that was already created stays
                // in voicePlayer, and stopVoice releases it later.
                AppUtil.logError("Voice再生エラー");
                ie.printStackTrace();
            }
        }else if(command.equals("stop")){
            //停止
            stopVoice();
        }
    }

    /**
     * Called before each new voice, on the stop command and in onDestroy.
     */
    private void stopVoice(){
        if(voicePlayer != null) {

            // A playing player is stopped first. Every player, also a paused or finished one, is
            // then released and the voice fields cleared.
            if(voicePlayer.isPlaying()) {
                // 再生中のメディアがあれば停止する
                voicePlayer.stop();
            }
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
            currentVoiceFile = "";
            voicePaused = false;
        }
    }
    /**
     * Called from onDestroy; only a player that is playing at that moment is stopped, reset and
     * released, and then the field is cleared.
     */
    private void stopBgm(){
        if(bgmPlayer != null) {

            if(bgmPlayer.isPlaying()) {
                // 再生中のメディアがあれば停止する
                bgmPlayer.stop();
                bgmPlayer.reset();
                bgmPlayer.release();
                bgmPlayer = null;
                bgmPaused = false;

            }
        }
    }

    //ストアから商品の金額を取得してWebViewに設定する
    public void fetchStorePrices(){

        //MainActivityもローディング表示
        setLoading(true);

        // The server product list and the store query run on a new thread, and each branch below
        // ends by posting setLoading(false) to the UI thread to clear the indicator turned on
        // above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;//HTTP接続用
                //HTMLソースを返す
                String html = "";
                try {
                    // Sends a GET for game/manageapi/productlist with the shared headers and the
                    // saved user agent. Only a body with HTTP 200 is kept; any other response
                    // leaves html empty.
                    URL url = new URL(AppUtil.getBaseUrl() + "game/manageapi/productlist");
                        //接続
                    con = (HttpURLConnection) url.openConnection();
                     for (String key : headers.keySet()) {
                         con.addRequestProperty(key, headers.get(key));
                     }
                    //UA設定
                    con.addRequestProperty("User-Agent", prefs.getString("USER-AGENT",null));
                    con.connect();

                    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = con.getInputStream();
                        html = readStream(in);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }


                if (html.length() > 0) {
                    AppUtil.logDebug("FileList: " + html);
                    //JSONをMap化

                    productIdMap = null;
                    try{
                        // The TypeToken keeps the generic type so Gson builds a HashMap of
                        // strings; a body of {"coin_100":"3"} maps product coin_100 to 3.
                        Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                        productIdMap = new Gson().fromJson(html, type);

                    }catch (JsonSyntaxException e){
                        AppUtil.logDebug("Json Convert Error: JsonSyntaxException");
                    }
                    catch (JsonParseException e){
                        AppUtil.logDebug("Json Convert Error: JsonParseException");
                    }

                    //ヒットしたらストアから価格を取得
                    if (productIdMap != null) {
                        //複数アイテム取得可能
                        ArrayList<String> ids = new ArrayList<String>();
                        //キーセットから取得
                        for (String id : productIdMap.keySet()) {
                            ids.add(id);
                        }
                        Bundle querySkus = new Bundle();
                        querySkus.putStringArrayList("ITEM_ID_LIST",ids);

                        Bundle skuDetails;
                        try {
                            //expenditureApi=3に対応
                            skuDetails = billingService.getSkuDetails(3,
                                    getPackageName(),"inapp",querySkus);

                            int response = skuDetails.getInt("RESPONSE_CODE");
                            if(response == 0){
                                AppUtil.logDebug("ストアアイテムの取得成功");
                                ArrayList<String> responseList;
                                responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                for (String thisResponse: responseList){
                                    // アイテムリスト
                                    JSONObject object = new JSONObject(thisResponse);
                                    //商品ID
                                    final String pid = object.getString("productId");
                                    //金額
                                    final String amount = object.getString("price");
                                    //金額をセット
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            // The mapped value goes in without quotes and the
                                            // price in single quotes; coin_100 mapped to 3 with a
                                            // price of $1.99 gives setPrice(3,'$1.99').
                                            webView.evaluateJavascript("javascript:setPrice("+productIdMap.get(pid)+",'"+amount+"');",null);
                                        }
                                    });
                                }
                            }
                        }catch (RemoteException e) {
                            AppUtil.logDebug("例外：ストア金額の取得に失敗");
                        }catch (JSONException e) {
                            AppUtil.logDebug("例外：ストア金額の取得に失敗(Json)");
                        }
                        //ローディング解除
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                setLoading(false);
                            }
                        });
                    }else{
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                setLoading(false);
                            }
                        });
                    }
                } else {
                    //取得失敗

                    //ローディング解除
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            setLoading(false);
                        }
                    });

                }
            }
        }).start();
    }



    /**
     * Stores the product and payment ids for the later callbacks and starts billing setup, which
     * runs an inventory check before any purchase flow.
     */
    public void startPurchase(String pid,String storeid) {
        AppUtil.logDebug("購入処理スタート product_id: "+pid+" ,  payment_id: "+storeid);
        productId = pid;
        paymentId = storeid;
        startBillingSetup();
    }
    /**
     * Starts the Play purchase flow with an extra string made of paymentId plus the last five
     * characters of the social id; paymentId 42 with id abcdefgh123 gives 42gh123. Without a
     * social id in the field or in prefs, no purchase starts. The id needs at least five
     * characters, and an IllegalStateException from the helper is only logged.
     */
    protected void launchBilling(int requestCode) {
        //購入フローにSOCIALIDの末尾を付加
        try{
            if(socialId == null || socialId.length() == 0)
            {
                socialId = prefs.getString("X-Open-Social-Id", null);
                if(socialId == null || socialId.length() == 0 ) {
                        AppUtil.logDebug("例外：SOCIAL_ID 取得エラー");
                        return ;
                }

            }

            String threekeys = socialId.substring(socialId.length()-5);

            //paymentId + SOCIALIDの末尾5文字
            String socialIdString = paymentId+threekeys;

            // purchaseListener receives the outcome, and that depends on onActivityResult passing
            // the flow's result to billingHelper.
            billingHelper.launchPurchaseFlow(this,productId, requestCode, purchaseListener, socialIdString);
        }catch (IllegalStateException e){
            AppUtil.logDebug("例外：購入処理中です。");
        }
    }

    /**
     * Decides whether the page should show an ad icon for a placement. The country code is joined
     * to the name, so US and shop give US_shop, and the result is compared with the currency shop
     * tag. In JP the bare name is compared with the ticket and HP tags; elsewhere the tag goes to
     * requestRewardedAd and no icon is shown by this call.
     */
    public void showAdPlacement(String placementName){
        boolean canShow = false;
        String placementTag = AppUtil.getCountryCode() + "_" + placementName;
        if (placementTag.equals(AppUtil.currencyShopTag)){
            canShow = (currencyShopPlacement != null
                    && currencyShopPlacement.isContentAvailable()
                    && currencyShopPlacement.isContentReady());
        }else if(AppUtil.getCountryCode().equals("JP")){//日本だけは2個持つので別扱い
            if (placementName.equals(AppUtil.insufficientTicketTag)) {
                canShow = (insufficientTicketPlacement != null
                        && insufficientTicketPlacement.isContentAvailable()
                        && insufficientTicketPlacement.isContentReady());
            } else if (placementName.equals(AppUtil.insufficientHpTag)) {
                canShow = (insufficientHpPlacement != null
                        && insufficientHpPlacement.isContentAvailable()
                        && insufficientHpPlacement.isContentReady());
            }
        }else{
            if(!placementTag.equals(lastRewardPlacement)){
                //admob要求

                requestRewardedAd(placementTag);
            }
        }

        // The icon appears only when the placement both has content and has it ready, through a
        // page script such as javascript:tapjoy.shopShow();.
        if(canShow) {
            final String script = "javascript:tapjoy." + placementName + "Show();";
            //広告アイコンを表示する

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            AppUtil.logDebug("return:" + s);
                        }
                    });
                }
            });
            AppUtil.logDebug("adButton show");
        }
    }
    /**
     * Hides the ad icon in the page, then shows the matching placement if its content is available
     * and ready, using the same tag rules as showAdPlacement. For the JP ticket and HP placements,
     * media is paused first, and onVideoComplete resumes it.
     */
    public void showTapjoyPlacement(String placementName){
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:tapjoy.hide();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        AppUtil.logDebug("return:" + s);
                    }
                });
            }
        });
        AppUtil.logDebug("adButton hide");
        //広告アイコンを消す
        String placementTag = AppUtil.getCountryCode() + "_" + placementName;

        if (placementTag.equals(AppUtil.currencyShopTag)){
            if(currencyShopPlacement.isContentAvailable() && currencyShopPlacement.isContentReady()){
                currencyShopPlacement.showContent();
            }
        }else if(AppUtil.getCountryCode().equals("JP")){//日本だけは2個持つので別扱い
            if (placementName.equals(AppUtil.insufficientTicketTag)) {
                if(insufficientTicketPlacement.isContentAvailable() && insufficientTicketPlacement.isContentReady()){
                    pauseMedia();
                    insufficientTicketPlacement.showContent();
                }
            } else if (placementName.equals(AppUtil.insufficientHpTag)) {
                if(insufficientHpPlacement.isContentAvailable() && insufficientHpPlacement.isContentReady()){
                    pauseMedia();
                    insufficientHpPlacement.showContent();
                }
            }
        }


    }

    //種類毎のプレースメントIDで取得する
    void requestTapjoyPlacements(){
        //Tapjoyプレースメントを取得
        if(Tapjoy.isConnected()){
            // Placements are fetched only while Tapjoy is connected; a call before the connection
            // does nothing, and onTapjoyConnected calls it again once connected.
            AppUtil.logDebug( "--- Get Placement --");

            currencyShopPlacement = Tapjoy.getPlacement(AppUtil.currencyShopTag,this);//通貨ショップ

            currencyShopPlacement.requestContent();//コンテンツリクエスト



            // Only JP gets the ticket and HP placements, and these two are the only ones that
            // report video events to this class, which drive the reward callback.
            if(AppUtil.getCountryCode().equals("JP") ){
                insufficientTicketPlacement = Tapjoy.getPlacement(AppUtil.insufficientTicketTag,this);
                insufficientTicketPlacement.setVideoListener(this);
                insufficientTicketPlacement.requestContent();//コンテンツリクエスト
                insufficientHpPlacement = Tapjoy.getPlacement(AppUtil.insufficientHpTag ,this);
                insufficientHpPlacement.setVideoListener(this);
                insufficientHpPlacement.requestContent();//コンテンツリクエスト
            }


        }
    }
    //以下Tapjoy動画プレースメントのコールバック

    //動画視聴開始
    @Override
    public void onVideoStart(TJPlacement placement) {
        // Video started for placement
        AppUtil.logDebug("Video has started has started for: " + placement.getName());
    }

    //動画視聴完了
    @Override
    public void onVideoComplete(TJPlacement placement) {
        // Restarts media paused by showTapjoyPlacement and passes the placement name to the page
        // as the reward event.
        AppUtil.logDebug("Video has completed for: " + placement.getName());
        resumeMedia();
        //イベント:ウェブビューへ報酬通知
        notifyAdRewardJs(placement.getName());

    }

    //動画エラー
    @Override
    public void onVideoError(TJPlacement placement, String error) {
        AppUtil.logDebug("Video error: " + error + " for " + placement.getName());
    }

    //プレースメント挙動ここまで


    @Override
    public void onClick(TJPlacement tjPlacement) {

    }

    /**
     * Each activity result goes to billingHelper first, and only results it does not claim get the
     * default handling. billingHelper is created in startBillingSetup, so this relies on a
     * purchase setup having run before any result arrives.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 支払いフローの結果を受け取るactivityResult
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Runs when the purchase flow ends. A failed result stops here. A success for the product
     * currently being bought is saved as a backup and sent for server verification, while a
     * purchase of another product is ignored.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            //購入後結果
            AppUtil.logDebug("購入結果 result:" + result+ ", purchase: " + purchase);

            // A null helper means onDestroy has run, so the result is dropped.
            if (billingHelper == null) return;

            if (result.isFailure()) {
                AppUtil.logDebug("購入失敗");
                // 購入エラー
                return;
            }
            AppUtil.logDebug("購入成功");
            if (purchase.getProductId().equals(productId)) {
                AppUtil.logDebug("PRODUCT_ID： "+productId);
                AppUtil.logDebug("INAPP_PURCHASE_DATA JSON： "+purchase.getOriginalJson());

                Map<String,String> payment = buildPaymentMap(purchase);

                verifyPurchase(payment);
            }
        }
    };

    /**
     * Creates and sets up the billing helper once per activity; later purchases reuse it and go
     * straight to the inventory query. A setup failure ends the purchase with only a log entry.
     */
    private void startBillingSetup() {


        if (billingHelper == null) {

            String key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            billingHelper = new BillingHelper(this,key);

            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    AppUtil.logDebug("セットアップ完了");

                    if (!result.isSuccess()) {
                        // セットアップエラー
                        AppUtil.logDebug("セットアップ失敗");
                        return;
                    }
                    // onDestroy can dispose of the helper while setup is still running; this check
                    // stops use of the cleared field.
                    if (billingHelper == null) return;
                    AppUtil.logDebug("セットアップ成功。購入済みアイテムを取得する");
                    //セットアップに成功したので、すでに所有しているアイテムを問い合わせる
                    billingHelper.queryInventory(inventoryListener);
                }
            });
        } else {
            //すでに初期化済み
            billingHelper.queryInventory(inventoryListener);
        }

    }

    /**
     * Checks whether the product being bought is already owned. An owned purchase that was never
     * consumed is verified with the server instead of being bought again, which also finishes
     * purchases whose earlier check did not complete. Otherwise the purchase flow starts.
     */
    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryReceived(BillingResult result, Inventory inventory) {
            AppUtil.logDebug("購入済みアイテムの取得完了");

            if (billingHelper == null) return;

            if (result.isFailure()) {
                // チェック失敗
                AppUtil.logDebug("購入済みアイテムの取得失敗");
                return;
            }
            AppUtil.logDebug("購入済みアイテムの取得成功");
            // Looks up only the product of the current purchase; other owned products are left as
            // they are.
            Purchase purchase = inventory.getPurchase(productId);

            if (purchase != null) {
                AppUtil.logDebug("商品を購入済みです。");
                //すでに購入済み

                //マップ化してサーバーチェック

                Map<String,String> payment = buildPaymentMap(purchase);

                verifyPurchase(payment);
            } else {
                //未購入
                //購入フロー
                AppUtil.logError("requestBilling");
                launchBilling(RC_BILLING);
            }
        }
    };
    /**
     * Reads the whole stream as UTF-8, line by line, and adds the system line separator after
     * every line, so a body of the lines a and b becomes a, b and a trailing separator. Any error
     * returns an empty string, which callers treat as no data.
     */
    public String readStream(InputStream in) {
        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String str = reader.readLine();
            StringBuilder stringBuilder = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            while (str != null) {
                stringBuilder.append(str);
                stringBuilder.append(lineSeparator);
                str = reader.readLine();
            }

            return stringBuilder.toString();

        } catch (IOException e) {
            AppUtil.logError("IOException　" + e.toString());
        } catch (Exception e) {
            AppUtil.logError("Exception　" + e.toString());
        }
        return "";

    }
    /**
     * Loads the loading animation drawable into the view on every call. It then starts the
     * animation and shows the view only for true while the animation is not running, or stops it
     * and hides the view only for false while it is running. The view is set to GONE first and
     * made visible only in the start branch. This touches views, so worker threads post their
     * calls to it.
     */
    public void setLoading(boolean visible){
        if(loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
        }
        loadingView.setVisibility(View.GONE);
        Resources resources = getResources();
        String fileName = "animation_loading_jp";
        int animationID = resources.getIdentifier(fileName, "drawable", this.getPackageName());

        loadingView.setImageResource(animationID);

        AnimationDrawable loading = (AnimationDrawable)loadingView.getDrawable();
        boolean isPlaying = loading.isRunning();

        if(visible && !isPlaying){
            loading.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if(!visible && isPlaying){
            loading.stop();
            loadingView.setVisibility(View.GONE);
        }

    }
}
