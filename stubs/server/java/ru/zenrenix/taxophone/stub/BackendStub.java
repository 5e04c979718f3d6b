// Stand-in for the taxi service's backend (and geocoders), written from the app's callers: start-up, HTTPS and request plumbing.
package ru.zenrenix.taxophone.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ru.zenrenix.taxophone.stub.push.PushService;

public class BackendStub {
    public static final String STORE_PASSWORD = "changeit";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static volatile TaxiService running;
    private static volatile boolean down;

    record Reply(int status, JsonElement body) {
    }

    /** A running stand-in: its ports, the truststore the app must trust, and stop(). */
    public static final class Handle {
        private final List<HttpsServer> servers = new ArrayList<>();
        private final Map<String, Integer> ports = new LinkedHashMap<>();
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private Path trustStore;
        private TaxiService service;

        public Path getTrustStore() {
            return trustStore;
        }

        public String getTrustStorePassword() {
            return STORE_PASSWORD;
        }

        /** Port of "main", "client", "geo", "yandex" or "twogis". */
        public int getPort(String service) {
            return ports.get(service);
        }

        public void stop() {
            servers.forEach(s -> s.stop(0));
            executor.shutdownNow();
            if (running == service) running = null;
        }
    }

    /** Parameters of one request: query, form or JSON body, under keys lower-cased without '_' and '-'. */
    static final class Req {
        final String path, endpoint;
        final Headers headers;
        final JsonObject params = new JsonObject();

        Req(HttpExchange exchange) throws IOException {
            URI uri = exchange.getRequestURI();
            path = uri.getPath();
            String[] segments = path.split("/");
            endpoint = segments.length == 0 ? "" : segments[segments.length - 1];
            headers = exchange.getRequestHeaders();
            form(uri.getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (body.startsWith("{")) {
                    JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e -> params.add(key(e.getKey()), e.getValue()));
                } else {
                    form(body);
                }
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.addProperty(key(name), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        static String key(String name) {
            return name.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        }

        JsonElement e(String... keys) {
            for (String k : keys) {
                JsonElement v = params.get(key(k));
                if (v != null && !v.isJsonNull()) return v;
            }
            return null;
        }

        String s(String... keys) {
            JsonElement v = e(keys);
            return v == null ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
        }

        double d(double fallback, String... keys) {
            String v = s(keys);
            try {
                return v == null || v.isEmpty() ? fallback : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        long l(String... keys) {
            return (long) d(0, keys);
        }

        boolean b(boolean fallback, String... keys) {
            String v = s(keys);
            return v == null || v.isEmpty() ? fallback : v.equalsIgnoreCase("true") || v.equals("1");
        }

        JsonArray a(String... keys) {
            JsonElement v = e(keys);
            if (v != null && v.isJsonPrimitive() && v.getAsString().trim().startsWith("[")) v = JsonParser.parseString(v.getAsString());
            return v != null && v.isJsonArray() ? v.getAsJsonArray() : new JsonArray();
        }

        JsonObject o(String... keys) {
            JsonElement v = e(keys);
            if (v != null && v.isJsonPrimitive() && v.getAsString().trim().startsWith("{")) v = JsonParser.parseString(v.getAsString());
            return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
        }
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String k = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof JsonElement e) o.add(k, e);
            else if (v instanceof Number n) o.addProperty(k, n);
            else if (v instanceof Boolean b) o.addProperty(k, b);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    public static void main(String[] args) throws Exception {
        Handle handle = start();
        Runtime.getRuntime().addShutdownHook(new Thread(handle::stop));
    }

    public static Handle start() throws Exception {
        return start(System.getProperties());
    }

    /**
     * Starts the five services. Properties: stub.data, stub.dir, stub.host, stub.port.main, stub.port.client,
     * stub.port.geo, stub.port.yandex, stub.port.twogis (0 picks a free port).
     */
    public static synchronized Handle start(Properties props) throws Exception {
        Path data = Paths.get(props.getProperty("stub.data", "stubs/server/data.json"));
        Path dir = Paths.get(props.getProperty("stub.dir", "target/stub-server"));
        String host = props.getProperty("stub.host", "127.0.0.1");
        Files.createDirectories(dir);
        Path keyStore = dir.resolve("stub-keystore.p12");
        Path trustStore = dir.resolve("stub-truststore.p12");
        if (!Files.exists(keyStore) || !Files.exists(trustStore)) makeStores(dir, keyStore, trustStore);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Handle handle = new Handle();
        handle.trustStore = trustStore.toAbsolutePath();
        handle.service = new TaxiService(JsonParser.parseString(Files.readString(data)).getAsJsonObject());
        String[][] services = {{"main", "8443"}, {"client", "8444"}, {"geo", "8445"}, {"yandex", "8446"}, {"twogis", "8447"}};
        for (String[] s : services) {
            int port = Integer.parseInt(props.getProperty("stub.port." + s[0], s[1]));
            HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> serve(handle.service, s[0], exchange));
            server.setExecutor(handle.executor);
            server.start();
            handle.servers.add(server);
            handle.ports.put(s[0], server.getAddress().getPort());
        }
        running = handle.service;
        System.out.println("[stub] backend stand-in on " + host + " ports " + handle.ports);
        System.out.println("[stub] app JVM: -Djavax.net.ssl.trustStore=" + handle.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        return handle;
    }

    /** The SMS stand-in's inbox: the last confirmation code sent to this phone, or null. */
    public static String lastSmsCode(String phone) {
        TaxiService service = running;
        return service == null ? null : service.lastCode(phone);
    }

    /** Test hook: the (otherwise unreachable) bank reports the card payment of this order as paid. */
    public static void setCardPaymentPaid(long orderId) {
        TaxiService service = running;
        if (service == null) throw new IllegalStateException("backend stand-in is not running");
        service.markPaid(orderId);
    }

    /**
     * Test hook: the service ends this client's session (as when the account signs in elsewhere or is blocked) and sends the
     * logout push (forced: the app also forgets the city) through the push stand-in to the device it is registered on.
     * Returns whether the push reached the device.
     */
    public static boolean logout(String phone, boolean forced) {
        TaxiService service = running;
        if (service == null) throw new IllegalStateException("backend stand-in is not running");
        service.endSessions(phone);
        String device = PushService.getRegisteredUser();
        if (device == null || !device.replaceAll("\\D", "").equals(phone.replaceAll("\\D", ""))) return false;
        return PushService.deliver(forced ? Map.of("logout", "true", "forced", "true") : Map.of("logout", "true"));
    }

    /** Test hook: the bank binds a card (its number) that this client entered on the card page, which otherwise declines. */
    public static void bindCard(String phone, String number) {
        TaxiService service = running;
        if (service == null) throw new IllegalStateException("backend stand-in is not running");
        service.bindCard(phone, number);
    }

    /** Test hook: the service's operator changes one of its settings (get_options), e.g. work_status, min_android_version (numbers) or use_flight_number (a switch). */
    public static void setOption(String key, Object value) {
        TaxiService service = running;
        if (service == null) throw new IllegalStateException("backend stand-in is not running");
        service.setOption(key, value);
    }

    /** Test hook: while down, every service of the stand-in answers 503, as a backend out of service would. */
    public static void setDown(boolean down) {
        BackendStub.down = down;
    }

    private static void makeStores(Path dir, Path keyStore, Path trustStore) throws IOException, InterruptedException {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Path cert = dir.resolve("stub-cert.pem");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        // The generated certificate is self-signed for CN=localhost, with alternative names only
        // for localhost and 127.0.0.1. A client accepts it only when it trusts the generated
        // truststore and connects under one of those names. The public geocoders instead present
        // certificates that a default JVM truststore already accepts.
        keytool(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=DNS:localhost,IP:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool(keytool, "-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
                "-file", cert.toString());
        keytool(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trustStore.toString(), "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static void serve(TaxiService service, String kind, HttpExchange exchange) throws IOException {
        Reply reply;
        String endpoint = exchange.getRequestURI().getPath();
        try {
            Req req = new Req(exchange);
            endpoint = req.endpoint;
            synchronized (service) {
                reply = down ? new Reply(503, obj("error", "service unavailable")) : switch (kind) {
                    case "geo" -> service.city.geoservice(req);
                    case "yandex" -> service.city.yandex(req);
                    case "twogis" -> service.city.twogis(req);
                    default -> service.handle(kind, req);
                };
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, obj("error", String.valueOf(e)));
        }
        JsonElement code = reply.body().isJsonObject() ? reply.body().getAsJsonObject().get("code") : null;
        System.out.println("[" + kind + "] " + exchange.getRequestMethod() + " " + endpoint + " -> " + reply.status()
                + (code != null ? " code " + code : ""));
        // A page (the bank's, the tariffs) comes as one string of HTML.
        boolean page = reply.body().isJsonPrimitive();
        byte[] bytes = (page ? reply.body().getAsString() : GSON.toJson(reply.body())).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
