// Part of the local stand-ins (not a real service): the small HTTP helpers they share - TLS from the
// self-signed stub keystore, one dispatcher per server, JSON in and out, query strings and errors.
package com.calsatec.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final SecureRandom RANDOM = new SecureRandom();
    static final String KEYSTORE_PASSWORD = "changeit";

    private Http() {}

    /** Thrown by a handler to answer with a JSON error: {"error": code, "detail": message, "message": message}. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    /**
     * The keystore: the file named by -Dstubs.keystore, else stub-keystore.p12 on the class path (the
     * stubs jar carries it), else stubs/stub-keystore.p12 under the working directory.
     */
    static SSLContext sslContext() throws IOException {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        try (InputStream in = openKeystore()) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load the stub keystore: " + e, e);
        }
    }

    private static InputStream openKeystore() throws IOException {
        String configured = System.getProperty("stubs.keystore", "");
        if (!configured.isBlank()) return new FileInputStream(configured);
        InputStream resource = Http.class.getResourceAsStream("/stub-keystore.p12");
        if (resource != null) return resource;
        Path file = Path.of("stubs", "stub-keystore.p12");
        if (Files.isRegularFile(file)) return Files.newInputStream(file);
        throw new IOException("stub-keystore.p12 not found (set -Dstubs.keystore=<path>)");
    }

    /** An HTTPS server on 127.0.0.1:port (0 = any free port) whose every request goes to the handler. */
    static HttpsServer server(String name, int port, SSLContext ssl, ExecutorService executor, Handler handler,
                              boolean verbose) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try (exchange) {
                try {
                    handler.handle(exchange);
                } catch (Failure f) {
                    sendError(exchange, f.status, f.code, f.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    sendError(exchange, 500, "internal_error", String.valueOf(e));
                }
                if (verbose) {
                    System.out.println("[" + name + "] " + exchange.getRequestMethod() + " "
                            + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
                }
            }
        });
        server.start();
        return server;
    }

    static Failure fail(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    static void requireMethod(HttpExchange exchange, String method) {
        if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
            exchange.getResponseHeaders().set("Allow", method);
            throw fail(405, "method_not_allowed", exchange.getRequestMethod() + " not allowed, use " + method);
        }
    }

    /** The request body as a JSON object; an empty body gives an empty object, anything else not an object is a 400. */
    static JsonObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return new JsonObject();
        try {
            JsonElement element = JsonParser.parseString(text);
            if (!element.isJsonObject()) throw fail(400, "invalid_json", "request body must be a JSON object");
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw fail(400, "invalid_json", "request body is not valid JSON");
        }
    }

    /** A string member, or "" when it is missing, null or not a primitive. */
    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(key, value);
        }
        return out;
    }

    /** The token of an "Authorization: Bearer <token>" header, or "". */
    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return header.substring(7).trim();
    }

    static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        sendText(exchange, status, GSON.toJson(body));
    }

    static void sendText(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A response without a body (204, 304). */
    static void sendEmpty(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
    }

    static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        body.addProperty("detail", message);
        body.addProperty("message", message);
        send(exchange, status, body);
    }

    static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random URL-safe token with the given prefix. */
    static String token(String prefix) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return prefix + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
