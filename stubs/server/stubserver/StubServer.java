// Stand-in (stubs/, see README) for the servers the app talks to, which can't be had here: the portal
// (https://portal.example), the backend (https://backend.example) and the lock SDK's trust center
// (https://trustcenter.example), all in one HTTPS server on 127.0.0.1:443. Its users, their mappings and
// tickets come from stubs/data/stub-data.json, its images from stubs/data/images; devices are registered
// and bound while it runs.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private final File dataDir = new File(System.getProperty("stub.data", "stubs/data"));
    private final JSONObject users;
    /** device id -> user, for every device registered with a user's API key */
    private final Map<String, String> registered = new ConcurrentHashMap<>();
    /** device id -> user, for every device bound to its user */
    private final Map<String, String> bound = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /**
     * Starts the server with the key store named by the system properties stub.keystore and
     * stub.password (the build makes both).
     */
    public StubServer() throws Exception {
        users = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "stub-data.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("users");
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        try {
            if (path.length == 4 && path[0].equals("rest") && path[1].equals("users") && path[3].equals("initInfo") && method.equals("GET")) {
                JSONObject user = user(path[2], param(query, "tan"));
                send(exchange, 200, new JSONObject().put("apikey", user.getString("apikey")).put("hostname", user.getString("hostname")).put("username", path[2]));
            } else if (path.length == 5 && path[0].equals("rest") && path[1].equals("users") && path[3].equals("bind") && method.equals("POST")) {
                user(path[2], param(query, "tan"));
                if (!path[2].equals(registered.get(path[4]))) {
                    throw new Status(404);
                }
                bound.put(path[4], path[2]);
                send(exchange, 204, null);
            } else if (path.length == 3 && path[0].equals("rest") && path[1].equals("mappings") && path[2].equals("securedObjects") && method.equals("GET")) {
                send(exchange, 200, users.getJSONObject(boundUser(param(query, "mdId"))).getJSONObject("mappings"));
            } else if (path.length == 2 && path[0].equals("images") && method.equals("GET")) {
                File image = new File(new File(dataDir, "images"), path[1]);
                if (!image.isFile()) {
                    throw new Status(404);
                }
                send(exchange, 200, Files.readAllBytes(image.toPath()));
            } else if (path.length == 1 && path[0].equals("devices") && method.equals("POST")) {
                String deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                registered.put(deviceId, userWithApiKey(param(query, "apiKey")));
                send(exchange, 200, new JSONObject().put("deviceId", deviceId));
            } else if (path.length == 3 && path[0].equals("devices") && path[2].equals("tickets") && method.equals("GET")) {
                send(exchange, 200, new JSONObject().put("tickets", users.getJSONObject(boundUser(path[1])).getJSONArray("tickets")));
            } else {
                throw new Status(404);
            }
        } catch (Status status) {
            send(exchange, status.code, null);
        } catch (JSONException e) {
            send(exchange, 500, null);
        }
    }

    /**
     * @return the user with that name: 404 for an unknown one, 403 for a wrong TAN
     */
    private JSONObject user(String name, String tan) throws Status, JSONException {
        JSONObject user = users.optJSONObject(name);
        if (user == null) {
            throw new Status(404);
        } else if (!user.getString("tan").equals(tan)) {
            throw new Status(403);
        }
        return user;
    }

    private String userWithApiKey(String apiKey) throws Status, JSONException {
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            String name = names.next();
            if (users.getJSONObject(name).getString("apikey").equals(apiKey)) {
                return name;
            }
        }
        throw new Status(403);
    }

    private String boundUser(String deviceId) throws Status {
        String user = deviceId == null ? null : bound.get(deviceId);
        if (user == null) {
            throw new Status(404);
        }
        return user;
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An HTTP status that ends a request. */
    private static class Status extends Exception {
        final int code;

        Status(int code) {
            this.code = code;
        }
    }
}
