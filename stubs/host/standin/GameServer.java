/*
 * Stand-in for the game server at https://game-server.example/ (a game's server is not rebuilt here): a plain
 * local server on OkHttp's MockWebServer with TLS, on 127.0.0.1:443. The JVM's hosts file and trust store
 * (surefire's argLine) point the fixed host name at it. It serves what the app asks for:
 * - pages (game/top/index, game/shop/buyfinish, ...): a small HTML page; a client that sends no
 *   X-Open-Social-Id gets a new one and a fuel_csrf_token cookie;
 * - game/manageapi/filelist: the sound files in its data folder, downloaded from sounds/<name>;
 * - game/manageapi/productlist: productId -> id from stubs/server/products.json;
 * - game/shop/callback: the purchase check, header "Status: 400" unless acceptPurchases() was called;
 * - any other POST: its form fields echoed as JSON, or XML (.xml), text (.txt) or HTML (.html).
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer extends Dispatcher {
    public static final String BASE_URL = "https://game-server.example/";
    static final File PRODUCTS = new File("stubs/server/products.json");

    private final MockWebServer server = new MockWebServer();
    private final File soundFolder;
    private final List<RecordedRequest> requests = new ArrayList<>();
    private volatile boolean acceptsPurchases = false;
    private int users = 0;

    public GameServer(File soundFolder) {
        this.soundFolder = soundFolder;
    }

    public void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/game-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** A test's own call: the purchase check accepts from now on. */
    public void acceptPurchases() {
        acceptsPurchases = true;
    }

    /** The requests received so far for a path (without its query), oldest first. */
    public synchronized List<RecordedRequest> requests(String path) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : requests) {
            if (request.getRequestUrl().encodedPath().equals(path)) found.add(request);
        }
        return found;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        synchronized (this) {
            requests.add(request);
        }
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.equals("/game/shop/callback")) {
                return new MockResponse().addHeader("Status", acceptsPurchases ? "200" : "400").setBody("");
            } else if (path.equals("/game/manageapi/filelist")) {
                return json(fileList().toString());
            } else if (path.equals("/game/manageapi/productlist")) {
                JSONObject productIds = new JSONObject();
                JSONArray products = new JSONArray(new String(Files.readAllBytes(PRODUCTS.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    productIds.put(products.getJSONObject(i).getString("productId"), products.getJSONObject(i).getString("id"));
                }
                return json(productIds.toString());
            } else if (path.startsWith("/sounds/")) {
                File file = new File(soundFolder, path.substring("/sounds/".length()));
                if (!file.isFile()) return new MockResponse().setResponseCode(404);
                return new MockResponse().addHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
            } else if (request.getMethod().equals("POST")) {
                return echo(path, request.getBody().readUtf8());
            }
            return page(request, path);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    private JSONArray fileList() throws Exception {
        JSONArray list = new JSONArray();
        File[] files = soundFolder.listFiles();
        if (files == null) return list;
        Arrays.sort(files);
        for (File file : files) {
            JSONObject entry = new JSONObject();
            entry.put("filename", file.getName());
            entry.put("download", BASE_URL + "sounds/" + file.getName());
            entry.put("last_modified", String.valueOf(file.lastModified() / 1000));
            entry.put("size", String.valueOf(file.length()));
            list.put(entry);
        }
        return list;
    }

    private synchronized MockResponse page(RecordedRequest request, String path) {
        MockResponse response = new MockResponse()
                .addHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><body><h1>" + path + "</h1></body></html>");
        if (request.getHeader("X-Open-Social-Id") == null) {
            users++;
            response.addHeader("X-Open-Social-Id", "user" + (100000 + users));
            response.addHeader("Set-Cookie", "fuel_csrf_token=" + UUID.randomUUID().toString().replace("-", ""));
        }
        return response;
    }

    private MockResponse echo(String path, String form) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        StringBuilder body = new StringBuilder();
        if (path.endsWith(".xml")) {
            body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append('>');
            }
            return new MockResponse().addHeader("Content-Type", "application/xml").setBody(body.append("</xml>").toString());
        } else if (path.endsWith(".txt")) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            }
            return new MockResponse().addHeader("Content-Type", "text/plain").setBody(body.toString());
        } else if (path.endsWith(".html")) {
            body.append("<!DOCTYPE html><html><body><dl>");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                body.append("<dt>").append(field.getKey()).append("</dt><dd>").append(field.getValue()).append("</dd>");
            }
            return new MockResponse().addHeader("Content-Type", "text/html; charset=utf-8").setBody(body.append("</dl></body></html>").toString());
        }
        return json(new JSONObject(fields).toString());
    }

    private static MockResponse json(String body) {
        return new MockResponse().addHeader("Content-Type", "application/json").setBody(body);
    }
}
