/*
 * Stand-in for the trips API (https://backend.example/api/trips.php), which SentinelaService posts
 * to and which can't be had here. It serves HTTPS with the build's self-signed certificate for
 * backend.example (android-build.sh), creates trips, records family alerts against them, keeps
 * every request it received and logs each one.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class TripsApi {

    /** One request as received: the action of its query, its X-User-Id header and its JSON body. */
    public static final class Request {
        public final String action;
        public final String userId;
        public final JSONObject body;

        Request(String action, String userId, JSONObject body) {
            this.action = action;
            this.userId = userId;
            this.body = body;
        }
    }

    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** The alerts recorded against each trip, by trip id. */
    public final Map<Integer, List<JSONObject>> trips = new ConcurrentHashMap<>();
    private final AtomicInteger lastTripId = new AtomicInteger();
    private final HttpsServer server;

    public TripsApi(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/trips.php", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status;
        JSONObject answer = new JSONObject();
        try {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String action = query.startsWith("action=") ? query.substring("action=".length()) : "";
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.add(new Request(action, exchange.getRequestHeaders().getFirst("X-User-Id"), body));
            System.out.println("TripsApi: " + exchange.getRequestMethod() + " action=" + action + " " + body);
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (action.equals("start")) {
                int id = lastTripId.incrementAndGet();
                trips.put(id, new CopyOnWriteArrayList<>());
                answer.put("data", new JSONObject().put("id", id));
                status = 201;
            } else if (action.equals("trigger_family_sos")) {
                List<JSONObject> alerts = trips.get(body.optInt("trip_id"));
                if (alerts != null) alerts.add(body);
                status = alerts != null ? 200 : 404;
            } else {
                status = 400;
            }
            answer.put("success", status < 300);
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        } catch (org.json.JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
