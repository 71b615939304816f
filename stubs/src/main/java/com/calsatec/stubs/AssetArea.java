// A stand-in for the backend's asset library area, not the real service: each account's assets
// (list, multipart upload, update, delete, content) kept in memory.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account's asset library (/api/v1/assets...): assets are kept in memory per
 * account, with the bytes of each upload, so list, upload, rename/move, delete and content answer
 * from what the app sent.
 */
public final class AssetArea implements Backend.Area {
    public static final class Asset {
        public final String id;
        public final String accountId;
        public volatile String name;
        public volatile String category;
        public final String mediaType;
        public final byte[] bytes;
        public final String sourceTaskId;
        public final long createdAtMillis = System.currentTimeMillis();

        Asset(String id, String accountId, String name, String category, String mediaType, byte[] bytes, String sourceTaskId) {
            this.id = id;
            this.accountId = accountId;
            this.name = name;
            this.category = category;
            this.mediaType = mediaType;
            this.bytes = bytes;
            this.sourceTaskId = sourceTaskId;
        }

        JsonObject json() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("category", category);
            o.addProperty("mediaType", mediaType);
            o.addProperty("sizeBytes", bytes.length);
            o.addProperty("sourceTaskId", sourceTaskId);
            o.addProperty("createdAtMillis", createdAtMillis);
            return o;
        }
    }

    private final Backend backend;
    private final List<Asset> assets = new CopyOnWriteArrayList<>();

    public AssetArea(Backend backend) {
        this.backend = backend;
    }

    /** The assets of one account, oldest first (tests read them). */
    public List<Asset> assets(String accountId) {
        return assets.stream().filter(a -> a.accountId.equals(accountId)).toList();
    }

    /**
     * Adds a task's reference assets to its JSON, for the history's restore of its references:
     * assetIds as the task was asked with, and the account's assets among them.
     */
    void addTaskAssets(JsonObject json, String accountId, List<String> assetIds) {
        JsonArray ids = new JsonArray(), found = new JsonArray();
        assetIds.forEach(ids::add);
        assets(accountId).stream().filter(a -> assetIds.contains(a.id)).forEach(a -> found.add(a.json()));
        json.add("assetIds", ids);
        json.add("assets", found);
    }

    /** Answers POST /api/v1/tasks/{id}/asset: the task's result joins the account's assets, named as asked or by the task id. */
    void addTaskResult(HttpExchange ex, String accountId, String taskId, String extension, String mediaType, byte[] bytes) throws IOException {
        JsonObject body = Http.readJson(ex);
        String name = Http.str(body, "name").isBlank() ? taskId + extension : Http.str(body, "name");
        Http.send(ex, 200, add(accountId, name, Http.str(body, "category"), mediaType, bytes, taskId).json());
    }

    /** Every account's assets, oldest first. */
    public List<Asset> all() {
        return List.copyOf(assets);
    }

    /** Adds an asset for an account (an upload, or a task result another area hands over). */
    public Asset add(String accountId, String name, String category, String mediaType, byte[] bytes, String sourceTaskId) {
        Asset asset = new Asset(Http.token("as_"), accountId, name, category.isBlank() ? "默认" : category, mediaType, bytes, sourceTaskId);
        assets.add(asset);
        return asset;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (!path.equals("/api/v1/assets") && !path.startsWith("/api/v1/assets/")) return false;
        String account = backend.accountId(ex);
        String method = ex.getRequestMethod().toUpperCase();
        if (path.equals("/api/v1/assets")) {
            if (method.equals("GET")) {
                JsonArray items = new JsonArray();
                assets(account).forEach(a -> items.add(a.json()));
                JsonObject body = new JsonObject();
                body.add("items", items);
                Http.send(ex, 200, body);
                return true;
            }
            Http.requireMethod(ex, "POST");
            Map<String, String> query = Http.query(ex);
            Part file = Part.file(ex);
            Asset asset = add(account, file.fileName, query.getOrDefault("category", "默认"), file.contentType, file.bytes, "");
            Http.send(ex, 200, asset.json());
            return true;
        }
        String rest = path.substring("/api/v1/assets/".length());
        boolean content = rest.endsWith("/content");
        String id = content ? rest.substring(0, rest.length() - "/content".length()) : rest;
        Asset asset = assets(account).stream().filter(a -> a.id.equals(id)).findFirst()
                .orElseThrow(() -> Http.fail(404, "asset_not_found", "素材不存在"));
        if (content) {
            Http.requireMethod(ex, "GET");
            sendBytes(ex, asset.mediaType, asset.bytes);
        } else if (method.equals("PUT")) {
            JsonObject body = Http.readJson(ex);
            if (!Http.str(body, "name").isBlank()) asset.name = Http.str(body, "name");
            if (!Http.str(body, "category").isBlank()) asset.category = Http.str(body, "category");
            Http.send(ex, 200, asset.json());
        } else {
            Http.requireMethod(ex, "DELETE");
            assets.remove(asset);
            Http.sendEmpty(ex, 204);
        }
        return true;
    }

    static void sendBytes(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The "file" part of a multipart/form-data body. */
    record Part(String fileName, String contentType, byte[] bytes) {
        static Part file(HttpExchange ex) throws IOException {
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            int b = type.indexOf("boundary=");
            if (b < 0) throw Http.fail(400, "invalid_multipart", "multipart body required");
            byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            byte[] body = ex.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String marker = new String(boundary, StandardCharsets.ISO_8859_1);
            int start = 0;
            while ((start = text.indexOf(marker, start)) >= 0) {
                int headersEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + marker, headersEnd);
                if (headersEnd < 0 || next < 0) break;
                String headers = new String(text.substring(start, headersEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (headers.contains("name=\"file\"")) {
                    String fileName = between(headers, "filename=\"", "\"");
                    String contentType = between(headers, "Content-Type: ", "\r\n");
                    byte[] bytes = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                    return new Part(fileName, contentType.isBlank() ? "application/octet-stream" : contentType.trim(), bytes);
                }
                start = next + 2;
            }
            throw Http.fail(400, "file_required", "file part required");
        }

        private static String between(String text, String from, String to) {
            int i = text.indexOf(from);
            if (i < 0) return "";
            int j = text.indexOf(to, i + from.length());
            return j < 0 ? text.substring(i + from.length()) : text.substring(i + from.length(), j);
        }
    }
}
