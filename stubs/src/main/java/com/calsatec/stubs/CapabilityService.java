// A stand-in for the capability-manifest service at https://service.example, not the real service:
// GET /api/v1/capabilities/video/latest serves the manifest set up by code, with its sha256 computed over
// the compact JSON of "providers" (as CapabilityManifestIntegrity checks it) and an ETag for If-None-Match.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

public final class CapabilityService {
    public static final String PATH = "/api/v1/capabilities/video/latest";

    private int schemaVersion = 2;
    private int version;
    private String generatedAt;
    private JsonArray providers;
    private boolean tampered;

    public CapabilityService() {
        // Version 2: newer than the app's bundled res/raw/video_capabilities.json (version 1).
        setManifest(2, defaultProviders());
    }

    /** Replaces the served manifest; generated_at becomes now, sha256 and the ETag follow the providers. */
    public synchronized void setManifest(int version, JsonArray providers) {
        this.version = version;
        this.providers = providers.deepCopy();
        this.generatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** schema_version of the served manifest (the app accepts 1..2). */
    public synchronized void setSchemaVersion(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /** When true, the served sha256 no longer matches "providers" (a manifest that fails the integrity check). */
    public synchronized void setTampered(boolean tampered) {
        this.tampered = tampered;
    }

    public synchronized int version() {
        return version;
    }

    /** The manifest as served: {schema_version, version, generated_at, sha256, providers}. */
    public synchronized JsonObject manifest() {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schema_version", schemaVersion);
        manifest.addProperty("version", version);
        manifest.addProperty("generated_at", generatedAt);
        // JsonElement.toString() writes compact JSON, as the app's check serializes what it parsed.
        manifest.addProperty("sha256", Http.sha256Hex(providers.toString() + (tampered ? " " : "")));
        manifest.add("providers", providers.deepCopy());
        return manifest;
    }

    public synchronized String etag() {
        return "\"v" + version + "-" + Http.sha256Hex(manifest().toString()).substring(0, 16) + "\"";
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/api/v1/licenses/")) {
            LicenseRefusal.handle(ex);
            return;
        }
        if (!path.equals(PATH)) throw Http.fail(404, "not_found", "no such endpoint in the service stand-in: " + path);
        Http.requireMethod(ex, "GET");
        JsonObject manifest;
        String etag;
        synchronized (this) {
            manifest = manifest();
            etag = etag();
        }
        ex.getResponseHeaders().set("ETag", etag);
        String ifNoneMatch = ex.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null && (ifNoneMatch.trim().equals("*") || ifNoneMatch.contains(etag))) {
            Http.sendEmpty(ex, 304);
            return;
        }
        Http.send(ex, 200, manifest);
    }

    /** One provider, "generic" (the id of the bundled one, so it is merged over it), with a wildcard video model. */
    static JsonArray defaultProviders() {
        JsonObject auth = new JsonObject();
        auth.addProperty("header", "Authorization");
        auth.addProperty("scheme", "Bearer");
        JsonObject model = new JsonObject();
        model.addProperty("id", "*");
        model.addProperty("category", "video");
        model.addProperty("protocol_family", "openai-video");
        model.add("input_modes", ModelCatalogue.strings("text", "image"));
        model.add("output_modes", ModelCatalogue.strings("video"));
        model.add("ratios", ModelCatalogue.strings("16:9", "9:16", "1:1"));
        model.add("resolutions", ModelCatalogue.strings("720p", "1080p"));
        model.add("durations_seconds", ModelCatalogue.ints(5, 10));
        model.addProperty("max_reference_images", 1);
        model.addProperty("status", "inferred");
        model.addProperty("confidence", "low");
        model.addProperty("source", "builtin");
        JsonArray models = new JsonArray();
        models.add(model);
        JsonObject provider = new JsonObject();
        provider.addProperty("id", "generic");
        provider.addProperty("name", "通用视频接口");
        provider.add("base_url_patterns", new JsonArray());
        provider.add("protocols", ModelCatalogue.strings("openai-video"));
        provider.add("auth", auth);
        provider.add("models", models);
        JsonArray providers = new JsonArray();
        providers.add(provider);
        return providers;
    }
}
