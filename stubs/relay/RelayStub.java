/*
 * Stand-in for the online relay (https://relay-service.example/api/actividad/relay), whose real
 * server can't be had here. It is not that service: it is an HTTPS server on 127.0.0.1 that answers
 * POST /api/actividad/relay with JSON computed from the body it received (its top-level keys and
 * its size), and 400 {"error": ...} for a body that is not a JSON object. Its certificate
 * (stubs/relay.p12, for relay-service.example), the truststore that trusts it
 * (stubs/relay-trust.p12) and stubs/hosts, which points that host name at this machine, lie in
 * stubs/.
 */
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayStub {
    private static final char[] PASSWORD = "relay-stub".toCharArray();
    private final HttpsServer server;

    public RelayStub(Path keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) { keys.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/actividad/relay", this::relay);
    }

    public RelayStub start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    private void relay(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        JsonObject reply = new JsonObject();
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply.addProperty("error", "Solo se admite POST.");
        } else {
            try {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray keys = new JsonArray();
                for (String key : request.keySet()) keys.add(key);
                status = 200;
                reply.addProperty("received", true);
                reply.addProperty("bytes", body.length);
                reply.add("keys", keys);
            } catch (RuntimeException notJson) {
                status = 400;
                reply.addProperty("error", "El cuerpo no es un objeto JSON.");
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
    }

    /** Starts the stand-in by hand: arguments [port] (443 by default), run from the project root. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        new RelayStub(Path.of("stubs", "relay.p12"), port).start();
        System.out.println("Relay stand-in on https://127.0.0.1:" + port + "/api/actividad/relay");
    }
}
