// Part of the backend stand-in (not the real service): the video area. Video tasks of
// POST /api/v1/tasks (kind=video) with their poll, output, cancel, rename and delete; the token
// estimate; the video-relay jobs; the cloud video library; and, under /upstream/v1, the upstream
// media/generate and videos/generations calls of a custom API config. A finished video is an MP4 of one H.264 picture (I_PCM macroblocks)
// in a solid colour computed from the prompt, at the asked ratio and resolution, lasting the asked
// duration.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Serves the backend's video routes from one synchronized handle method, which matches the path
 * against video tasks, the token estimate, the video library, the video relay and the upstream
 * video calls in turn, and returns false for any path it does not own so other areas can try it.
 * Video tasks, relay jobs and upstream jobs are VideoTask records in three separate maps that
 * share one id counter, and only the tasks map is checked against the caller's account. Each poll
 * moves a record forward through poll(). Series, episodes and entries are kept in
 * insertion-ordered maps, and an episode or entry belongs to an account only through its series.
 * Every video is built by Mp4.solid from the record's ratio, resolution, duration and prompt:
 * entries store the bytes, while tasks and jobs rebuild them on each download.
 */
public final class VideoArea implements Backend.Area {
    /** One video task: done after its first poll (that poll answers "running"). */
    public static final class VideoTask {
        public final String id, accountId, prompt, ratio, resolution, modelId;
        /** The uploaded reference assets the task was asked with (inputs.assetIds). */
        public final java.util.List<String> assetIds = new java.util.ArrayList<>();
        final int duration;
        final long createdAt = System.currentTimeMillis();
        String status = "queued", name = "", errorMessage = "";
        int polls;

        VideoTask(String id, String accountId, String prompt, String ratio, String resolution, int duration, String modelId) {
            this.id = id; this.accountId = accountId; this.prompt = prompt; this.ratio = ratio;
            this.resolution = resolution; this.duration = duration; this.modelId = modelId;
        }
    }

    static final class Entry {
        final String id, sourceTaskId, prompt;
        String name, seriesId, episodeId;
        final int duration;
        final byte[] video;

        Entry(String id, String name, String seriesId, String episodeId, String sourceTaskId, String prompt, int duration, byte[] video) {
            this.id = id; this.name = name; this.seriesId = seriesId; this.episodeId = episodeId;
            this.sourceTaskId = sourceTaskId; this.prompt = prompt; this.duration = duration; this.video = video;
        }
    }

    private final Backend backend;
    private final AtomicLong ids = new AtomicLong(1000);
    public final Map<String, VideoTask> tasks = new LinkedHashMap<>();
    /** A test hook: while set, a polled task that has not finished fails with this message. */
    public volatile String failure;
    private final Map<String, String[]> series = new LinkedHashMap<>();   // id -> {accountId, name}
    private final Map<String, String[]> episodes = new LinkedHashMap<>(); // id -> {seriesId, name}
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, VideoTask> relayJobs = new LinkedHashMap<>();

    VideoArea(Backend backend) {
        this.backend = backend;
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = path.split("/"); // "", "api", "v1", …
        if (path.equals("/api/v1/tasks") && method.equals("POST")) return submit(ex);
        if (path.startsWith("/api/v1/tasks/") && tasks.containsKey(p[4])) {
            VideoTask task = owned(ex, p[4]);
            if (p.length == 5 && method.equals("GET")) {
                // Test hook: while failure is set, a task that has not succeeded is marked failed
                // before poll() runs, and poll() then leaves it unchanged.
                if (failure != null && !task.status.equals("succeeded")) { task.status = "failed"; task.errorMessage = failure; }
                poll(task);
                JsonObject json = taskJson(task, ex);
                // Task JSON gets the reference assets that AssetArea still holds for the account's
                // assetIds.
                backend.area(AssetArea.class).addTaskAssets(json, task.accountId, task.assetIds);
                Http.send(ex, 200, json);
            } else if (p.length == 5 && method.equals("DELETE")) {
                tasks.remove(task.id);
                Http.sendEmpty(ex, 204);
            } else if (p.length == 6 && p[5].equals("output")) {
                if (!task.status.equals("succeeded")) throw Http.fail(409, "not_ready", "视频尚未生成完成");
                sendVideo(ex, video(task));
            } else if (p.length == 6 && p[5].equals("cancel")) {
                if (!task.status.equals("succeeded")) task.status = "cancelled";
                Http.send(ex, 200, taskJson(task, ex));
            } else if (p.length == 6 && p[5].equals("name")) {
                task.name = Http.str(Http.readJson(ex), "name");
                Http.send(ex, 200, taskJson(task, ex));
            } else {
                return false;
            }
            return true;
        }
        if (path.equals("/api/v1/video-token-estimate") && method.equals("POST")) return estimate(ex);
        if (path.startsWith("/api/v1/video-library")) return library(ex, method, p);
        if (path.startsWith("/api/v1/video-relay/")) return relay(ex, method, p);
        if (path.startsWith("/upstream/v1/videos/generations") || path.equals("/upstream/v1/media/generate")) {
            return upstream(ex, method, p);
        }
        return false;
    }

    // ---- upstream media/generate and videos/generations (a custom API config pointed at <backend>/upstream/v1) ----

    private final Map<String, VideoTask> upstreamJobs = new LinkedHashMap<>();

    private boolean upstream(HttpExchange ex, String method, String[] p) throws IOException {
        // "", upstream, v1, videos, generations, {id}, content  or  "", upstream, v1, media, generate
        if (Http.bearer(ex).isBlank()) throw Http.fail(401, "unauthorized", "missing API key");
        if (p.length == 5 && method.equals("POST")) {
            JsonObject body = Http.readJson(ex);
            // media/generate carries the parameters in "params"; videos/generations at the top level.
            JsonObject params = body.has("params") && body.get("params").isJsonObject() ? body.getAsJsonObject("params") : body;
            int duration = params.has("duration") ? params.get("duration").getAsInt() : 5;
            VideoTask job = new VideoTask("up" + ids.incrementAndGet(), "", Http.str(body, "prompt"),
                    Http.str(params, "aspect_ratio"), Http.str(params, "resolution"), duration, Http.str(body, "model"));
            upstreamJobs.put(job.id, job);
            JsonObject json = new JsonObject();
            json.addProperty("task_id", job.id);
            json.addProperty("status", "queued");
            Http.send(ex, 200, json);
            return true;
        }
        VideoTask job = p.length >= 6 ? upstreamJobs.get(p[5]) : null;
        if (job == null) return false;
        if (p.length == 7 && p[6].equals("content")) {
            sendVideo(ex, video(job));
            return true;
        }
        poll(job);
        JsonObject json = new JsonObject();
        json.addProperty("task_id", job.id);
        json.addProperty("status", job.status.equals("succeeded") ? "completed" : "processing");
        if (job.status.equals("succeeded")) {
            json.addProperty("video_url", "https://" + ex.getRequestHeaders().getFirst("Host")
                    + "/upstream/v1/videos/generations/" + job.id + "/content");
        }
        Http.send(ex, 200, json);
        return true;
    }

    // ---- tasks (kind=video) ----

    private boolean submit(HttpExchange ex) throws IOException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        JsonElement parsed;
        try {
            parsed = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            parsed = new JsonObject();
        }
        if (!parsed.isJsonObject() || !"video".equals(Http.str(parsed.getAsJsonObject(), "kind"))) {
            // Not a video task: the body goes back for the other areas.
            ex.setStreams(new ByteArrayInputStream(raw), null);
            return false;
        }
        String accountId = backend.accountId(ex);
        JsonObject body = parsed.getAsJsonObject();
        JsonObject inputs = body.has("inputs") && body.get("inputs").isJsonObject() ? body.getAsJsonObject("inputs") : new JsonObject();
        int duration = inputs.has("duration") ? inputs.get("duration").getAsInt() : 5;
        VideoTask task = new VideoTask(String.valueOf(ids.incrementAndGet()), accountId, Http.str(body, "prompt"),
                Http.str(inputs, "aspectRatio"), Http.str(inputs, "resolution"), duration, Http.str(body, "model_id"));
        // The ids are only recorded. They are never checked against uploaded assets here.
        if (inputs.has("assetIds") && inputs.get("assetIds").isJsonArray()) inputs.getAsJsonArray("assetIds").forEach(id -> task.assetIds.add(id.getAsString()));
        tasks.put(task.id, task);
        Http.send(ex, 200, taskJson(task, ex));
        return true;
    }

    /** Adds the account's video tasks to the task list (GET /api/v1/tasks, which AudioArea answers). */
    synchronized void listTasks(String accountId, HttpExchange ex, JsonArray items) {
        tasks.values().stream().filter(t -> t.accountId.equals(accountId)).forEach(t -> items.add(taskJson(t, ex)));
    }

    private VideoTask owned(HttpExchange ex, String id) {
        VideoTask task = tasks.get(id);
        if (!task.accountId.equals(backend.accountId(ex))) throw Http.fail(404, "not_found", "任务不存在");
        return task;
    }

    /**
     * Time plays no part: a queued or running record becomes running on its first poll and
     * succeeded on any later one. Failed and cancelled records are never changed.
     */
    private static void poll(VideoTask task) {
        if (task.status.equals("queued") || task.status.equals("running")) {
            task.status = task.polls++ == 0 ? "running" : "succeeded";
        }
    }

    private static JsonObject taskJson(VideoTask task, HttpExchange ex) {
        JsonObject json = new JsonObject();
        json.addProperty("id", task.id);
        json.addProperty("kind", "video");
        json.addProperty("status", task.status);
        json.addProperty("modelId", task.modelId);
        json.addProperty("prompt", task.prompt);
        json.addProperty("resultName", task.name);
        json.addProperty("errorMessage", task.errorMessage);
        json.addProperty("submissionStage", task.status.equals("running") ? "生成中" : "");
        json.addProperty("createdAtMillis", task.createdAt);
        if (task.status.equals("succeeded")) {
            json.addProperty("resultUrl", "https://" + ex.getRequestHeaders().getFirst("Host") + "/api/v1/tasks/" + task.id + "/output");
        }
        return json;
    }

    private static byte[] video(VideoTask task) {
        int[] size = size(task.ratio, task.resolution);
        return Mp4.solid(size[0], size[1], Math.max(1, task.duration), task.prompt);
    }

    /** Width and height from a ratio "w:h" and a resolution "720p" (the short side). */
    static int[] size(String ratio, String resolution) {
        int shortSide = 720;
        // A resolution that is not a number after dropping "p" keeps the 720 default, and so does
        // a ratio that does not split into two numbers (9:16). For example, "16:9" with "1080p"
        // gives 1920×1080, and "9:16" with "720p" gives 720×1280.
        try { shortSide = Integer.parseInt(resolution.toLowerCase().replace("p", "").trim()); } catch (NumberFormatException ignored) { }
        double w = 9, h = 16;
        String[] parts = ratio.split(":");
        if (parts.length == 2) {
            try { w = Double.parseDouble(parts[0]); h = Double.parseDouble(parts[1]); } catch (NumberFormatException ignored) { }
        }
        int width = w <= h ? shortSide : (int) Math.round(shortSide * w / h);
        int height = w <= h ? (int) Math.round(shortSide * h / w) : shortSide;
        // Clearing the low bit makes both sides even. The SPS cropping in Mp4.solid halves the
        // leftover pixels, so an odd side could not be described there.
        return new int[] {width & ~1, height & ~1};
    }

    private static void sendVideo(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Credits = seconds × the model's per-second price for the resolution (else creditsPerSecond). */
    private boolean estimate(HttpExchange ex) throws IOException {
        backend.accountId(ex);
        JsonObject body = Http.readJson(ex);
        JsonObject inputs = body.has("inputs") ? body.getAsJsonObject("inputs") : new JsonObject();
        JsonObject model = backend.models().stream().filter(m -> Http.str(m, "id").equals(Http.str(body, "model_id")))
                .findFirst().orElseThrow(() -> Http.fail(404, "model_not_found", "模型不存在"));
        JsonObject pricing = model.getAsJsonObject("pricing");
        String resolution = Http.str(inputs, "resolution");
        JsonObject perResolution = pricing.has("resolutionCredits") ? pricing.getAsJsonObject("resolutionCredits") : new JsonObject();
        double perSecond = perResolution.has(resolution) ? perResolution.get(resolution).getAsDouble()
                : pricing.has("creditsPerSecond") ? pricing.get("creditsPerSecond").getAsDouble() : 0;
        int duration = inputs.has("duration") ? inputs.get("duration").getAsInt() : 0;
        int[] size = size(Http.str(inputs, "aspectRatio"), resolution);
        JsonObject json = new JsonObject();
        // Only the per-second price and the duration are used, so the result is a plain product
        // such as "20.0" for 4 credits × 5 s. referenceSeconds and adaptiveEstimate are fixed
        // values.
        json.addProperty("estimatedCredits", String.valueOf(perSecond * duration));
        json.addProperty("durationSeconds", duration);
        json.addProperty("referenceSeconds", "0");
        json.addProperty("width", size[0]);
        json.addProperty("height", size[1]);
        json.addProperty("adaptiveEstimate", false);
        Http.send(ex, 200, json);
        return true;
    }

    // ---- video library ----

    private boolean library(HttpExchange ex, String method, String[] p) throws IOException {
        String accountId = backend.accountId(ex);
        if (p.length == 4 && method.equals("GET")) {
            Http.send(ex, 200, libraryJson(accountId));
            return true;
        }
        String kind = p.length > 4 ? p[4] : "";
        if (kind.equals("series") && p.length == 5 && method.equals("POST")) {
            String id = "s" + ids.incrementAndGet();
            series.put(id, new String[] {accountId, name(Http.readJson(ex), "新系列")});
            return ok(ex, id);
        }
        if (kind.equals("series") && p.length == 7 && p[6].equals("episodes") && method.equals("POST")) {
            requireSeries(accountId, p[5]);
            String id = "e" + ids.incrementAndGet();
            episodes.put(id, new String[] {p[5], name(Http.readJson(ex), "新剧集")});
            return ok(ex, id);
        }
        if (kind.equals("series") && p.length == 6) {
            String[] s = requireSeries(accountId, p[5]);
            if (method.equals("DELETE")) {
                series.remove(p[5]);
                episodes.values().removeIf(e -> e[0].equals(p[5]));
                entries.values().removeIf(e -> e.seriesId.equals(p[5]));
            } else {
                s[1] = name(Http.readJson(ex), s[1]);
            }
            return ok(ex, p[5]);
        }
        if (kind.equals("episodes") && p.length == 6) {
            String[] e = episodes.get(p[5]);
            if (e == null) throw Http.fail(404, "not_found", "剧集不存在");
            requireSeries(accountId, e[0]);
            if (method.equals("DELETE")) {
                episodes.remove(p[5]);
                entries.values().removeIf(x -> x.episodeId.equals(p[5]));
            } else {
                e[1] = name(Http.readJson(ex), e[1]);
            }
            return ok(ex, p[5]);
        }
        if (kind.equals("entries") && p.length == 6 && p[5].equals("from-task") && method.equals("POST")) {
            JsonObject body = Http.readJson(ex);
            VideoTask task = tasks.get(Http.str(body, "task_id"));
            if (task == null || !task.accountId.equals(accountId) || !task.status.equals("succeeded")) {
                throw Http.fail(404, "not_found", "任务不存在或尚未完成");
            }
            String[] place = place(accountId, body);
            String id = "v" + ids.incrementAndGet();
            entries.put(id, new Entry(id, name(body, task.name.isBlank() ? task.prompt : task.name), place[0], place[1],
                    task.id, task.prompt, task.duration, video(task)));
            return ok(ex, id);
        }
        if (kind.equals("entries") && p.length == 6 && p[5].equals("from-asset") && method.equals("POST")) {
            JsonObject body = Http.readJson(ex);
            String assetId = Http.str(body, "asset_id");
            AssetArea.Asset asset = backend.area(AssetArea.class).assets(accountId).stream()
                    .filter(a -> a.id.equals(assetId)).findFirst().orElseThrow(() -> Http.fail(404, "not_found", "素材不存在"));
            String[] place = place(accountId, body);
            String id = "v" + ids.incrementAndGet();
            entries.put(id, new Entry(id, name(body, asset.name), place[0], place[1], "", "", 0, asset.bytes));
            return ok(ex, id);
        }
        if (kind.equals("entries") && p.length >= 6 && entries.containsKey(p[5])) {
            Entry entry = entries.get(p[5]);
            requireSeries(accountId, entry.seriesId);
            if (p.length == 7 && p[6].equals("content")) {
                sendVideo(ex, entry.video);
                return true;
            }
            if (p.length == 7 && p[6].equals("reuse")) {
                JsonObject json = entryJson(entry);
                Http.send(ex, 200, json);
                return true;
            }
            if (method.equals("DELETE")) {
                entries.remove(entry.id);
            } else {
                JsonObject body = Http.readJson(ex);
                entry.name = name(body, entry.name);
                if (!Http.str(body, "series_id").isBlank()) {
                    String[] place = place(accountId, body);
                    entry.seriesId = place[0];
                    entry.episodeId = place[1];
                }
            }
            return ok(ex, entry.id);
        }
        return false;
    }

    private String[] requireSeries(String accountId, String id) {
        String[] s = series.get(id);
        if (s == null || !s[0].equals(accountId)) throw Http.fail(404, "not_found", "系列不存在");
        return s;
    }

    private String[] place(String accountId, JsonObject body) {
        String seriesId = Http.str(body, "series_id"), episodeId = Http.str(body, "episode_id");
        requireSeries(accountId, seriesId);
        String[] e = episodes.get(episodeId);
        if (e == null || !e[0].equals(seriesId)) throw Http.fail(404, "not_found", "剧集不存在");
        return new String[] {seriesId, episodeId};
    }

    private static String name(JsonObject body, String fallback) {
        String name = Http.str(body, "name").trim();
        return name.isEmpty() ? fallback : name;
    }

    private static boolean ok(HttpExchange ex, String id) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("ok", true);
        Http.send(ex, 200, json);
        return true;
    }

    private JsonObject libraryJson(String accountId) {
        JsonArray seriesArray = new JsonArray();
        series.forEach((sid, s) -> {
            if (!s[0].equals(accountId)) return;
            JsonArray episodeArray = new JsonArray();
            episodes.forEach((eid, e) -> {
                if (!e[0].equals(sid)) return;
                JsonArray entryArray = new JsonArray();
                for (Entry entry : entries.values()) if (entry.episodeId.equals(eid)) entryArray.add(entryJson(entry));
                JsonObject episode = new JsonObject();
                episode.addProperty("id", eid);
                episode.addProperty("seriesId", sid);
                episode.addProperty("name", e[1]);
                episode.add("entries", entryArray);
                episodeArray.add(episode);
            });
            JsonObject json = new JsonObject();
            json.addProperty("id", sid);
            json.addProperty("name", s[1]);
            json.add("episodes", episodeArray);
            seriesArray.add(json);
        });
        JsonObject body = new JsonObject();
        body.add("series", seriesArray);
        return body;
    }

    private static JsonObject entryJson(Entry entry) {
        JsonObject json = new JsonObject();
        json.addProperty("id", entry.id);
        json.addProperty("name", entry.name);
        json.addProperty("sourceTaskId", entry.sourceTaskId);
        json.addProperty("mediaType", "video/mp4");
        json.addProperty("sizeBytes", entry.video.length);
        json.addProperty("contentUrl", "/api/v1/video-library/entries/" + entry.id + "/content");
        json.addProperty("createdAtMillis", System.currentTimeMillis());
        json.addProperty("prompt", entry.prompt);
        json.addProperty("durationSeconds", (double) entry.duration);
        return json;
    }

    // ---- video relay (the app reaches it only with a licence receipt) ----

    private boolean relay(HttpExchange ex, String method, String[] p) throws IOException {
        if (p.length == 5 && p[4].equals("jobs") && method.equals("POST")) {
            JsonObject body = Http.readJson(ex);
            // Any non-blank licenseReceipt is accepted, and its content is not examined.
            if (Http.str(body, "licenseReceipt").isBlank()) throw Http.fail(403, "license_required", "授权凭证无效");
            JsonObject request = body.has("requestBody") ? body.getAsJsonObject("requestBody") : new JsonObject();
            StringBuilder prompt = new StringBuilder();
            if (request.has("content")) {
                // The prompt is the "text" fields of the content parts joined with no separator,
                // and parts that are not objects are skipped.
                for (JsonElement part : request.getAsJsonArray("content")) {
                    if (part.isJsonObject()) prompt.append(Http.str(part.getAsJsonObject(), "text"));
                }
            }
            int duration = request.has("duration") ? request.get("duration").getAsInt() : 5;
            VideoTask job = new VideoTask("r" + ids.incrementAndGet(), "", prompt.toString(), Http.str(request, "ratio"),
                    Http.str(request, "resolution"), duration, Http.str(body, "builtInModelKey"));
            relayJobs.put(job.id, job);
            JsonObject json = new JsonObject();
            json.addProperty("jobId", job.id);
            Http.send(ex, 200, json);
            return true;
        }
        if (p.length >= 6 && p[4].equals("jobs") && relayJobs.containsKey(p[5])) {
            VideoTask job = relayJobs.get(p[5]);
            if (p.length == 7 && p[6].equals("cancel")) {
                job.status = "cancelled";
            } else if (p.length == 7 && p[6].equals("output")) {
                sendVideo(ex, video(job));
                return true;
            } else {
                poll(job);
            }
            JsonObject json = new JsonObject();
            json.addProperty("status", job.status.equals("succeeded") ? "success" : job.status);
            if (job.status.equals("succeeded")) {
                json.addProperty("resultUrl", "https://" + ex.getRequestHeaders().getFirst("Host")
                        + "/api/v1/video-relay/jobs/" + job.id + "/output");
            }
            Http.send(ex, 200, json);
            return true;
        }
        return false;
    }

    /** A one-picture H.264 (baseline, I_PCM macroblocks) MP4. */
    static final class Mp4 {
        private Mp4() {}

        static byte[] solid(int width, int height, int seconds, String prompt) {
            // The colour comes from the prompt's hashCode alone, so equal prompts at the same size
            // and duration give byte-identical files.
            int rgb = prompt.hashCode() & 0xFFFFFF;
            int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
            int y = clamp(16 + (int) Math.round((65.481 * r + 128.553 * g + 24.966 * b) / 255), 16, 235);
            int cb = clamp(128 + (int) Math.round((-37.797 * r - 74.203 * g + 112.0 * b) / 255), 16, 240);
            int cr = clamp(128 + (int) Math.round((112.0 * r - 93.786 * g - 18.214 * b) / 255), 16, 240);
            int mbW = (width + 15) / 16, mbH = (height + 15) / 16;
            // The level byte is chosen only from the macroblock count, and the frame rate is not
            // considered.
            int level = mbW * mbH <= 1620 ? 30 : mbW * mbH <= 3600 ? 31 : mbW * mbH <= 8192 ? 40 : 51;

            Bits sps = new Bits();
            sps.u(8, 66).u(8, 0xC0).u(8, level).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
            int cropRight = (mbW * 16 - width) / 2, cropBottom = (mbH * 16 - height) / 2;
            if (cropRight > 0 || cropBottom > 0) sps.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
            else sps.u(1, 0);
            sps.u(1, 0).trailing();
            Bits pps = new Bits();
            pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0).trailing();
            Bits slice = new Bits();
            slice.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0);
            for (int mb = 0; mb < mbW * mbH; mb++) {
                // Each macroblock is coded as I_PCM (mb_type 25), byte-aligned, followed by 256
                // luma and 2 × 64 chroma samples of the single colour.
                slice.ue(25).align();
                for (int i = 0; i < 256; i++) slice.u(8, y);
                for (int i = 0; i < 64; i++) slice.u(8, cb);
                for (int i = 0; i < 64; i++) slice.u(8, cr);
            }
            slice.trailing();
            byte[] spsNal = nal(0x67, sps.bytes()), ppsNal = nal(0x68, pps.bytes()), idr = nal(0x65, slice.bytes());

            int timescale = 1000, duration = seconds * timescale;
            Box avcC = new Box("avcC").u8(1).u8(66).u8(0xC0).u8(level).u8(0xFF).u8(0xE1)
                    .u16(spsNal.length).raw(spsNal).u8(1).u16(ppsNal.length).raw(ppsNal);
            Box avc1 = new Box("avc1").zeros(6).u16(1).zeros(16).u16(width).u16(height).u32(0x00480000).u32(0x00480000)
                    .u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF).box(avcC);
            byte[] ftyp = new Box("ftyp").raw("isom".getBytes(StandardCharsets.US_ASCII)).u32(512)
                    .raw("isomiso2avc1mp41".getBytes(StandardCharsets.US_ASCII)).bytes();
            byte[] moov = null;
            int offset = 0;
            // The chunk offset in stco depends on the size of moov, which contains stco itself, so
            // moov is built twice. The first pass uses offset 0 only to learn moov's length, and
            // the second writes the real offset. That offset is ftyp + moov + the 8-byte mdat
            // header.
            for (int pass = 0; pass < 2; pass++) {
                Box stbl = new Box("stbl")
                        .box(new Box("stsd").u32(0).u32(1).box(avc1))
                        .box(new Box("stts").u32(0).u32(1).u32(1).u32(duration))
                        .box(new Box("stsc").u32(0).u32(1).u32(1).u32(1).u32(1))
                        .box(new Box("stsz").u32(0).u32(0).u32(1).u32(4 + idr.length))
                        .box(new Box("stco").u32(0).u32(1).u32(offset));
                Box minf = new Box("minf")
                        .box(new Box("vmhd").u32(1).zeros(8))
                        .box(new Box("dinf").box(new Box("dref").u32(0).u32(1).box(new Box("url ").u32(1))))
                        .box(stbl);
                Box mdia = new Box("mdia")
                        .box(new Box("mdhd").u32(0).u32(0).u32(0).u32(timescale).u32(duration).u16(0x55C4).u16(0))
                        .box(new Box("hdlr").u32(0).u32(0).raw("vide".getBytes(StandardCharsets.US_ASCII)).zeros(12)
                                .raw("VideoHandler\0".getBytes(StandardCharsets.US_ASCII)))
                        .box(minf);
                Box tkhd = new Box("tkhd").u32(3).u32(0).u32(0).u32(1).u32(0).u32(duration).zeros(8).u16(0).u16(0).u16(0).u16(0)
                        .matrix().u32(width << 16).u32(height << 16);
                Box mvhd = new Box("mvhd").u32(0).u32(0).u32(0).u32(timescale).u32(duration).u32(0x00010000).u16(0x0100)
                        .zeros(10).matrix().zeros(24).u32(2);
                moov = new Box("moov").box(mvhd).box(new Box("trak").box(tkhd).box(mdia)).bytes();
                offset = ftyp.length + moov.length + 8;
            }
            // mdat holds the IDR NAL with a 4-byte length prefix, as the avcC lengthSizeMinusOne
            // of 3 (0xFF) requires. This is why stsz gives 4 + idr.length.
            Box mdat = new Box("mdat").u32(idr.length).raw(idr);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(ftyp);
            out.writeBytes(moov);
            out.writeBytes(mdat.bytes());
            return out.toByteArray();
        }

        private static int clamp(int v, int lo, int hi) {
            return Math.max(lo, Math.min(hi, v));
        }

        /** A NAL unit (header byte + RBSP with emulation prevention bytes). */
        private static byte[] nal(int header, byte[] rbsp) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }

        private static final class Bits {
            private final ByteArrayOutputStream out = new ByteArrayOutputStream();
            private int current, count;

            Bits u(int n, int value) {
                for (int i = n - 1; i >= 0; i--) bit(value >> i & 1);
                return this;
            }

            Bits ue(int value) {
                int v = value + 1, len = 32 - Integer.numberOfLeadingZeros(v);
                u(len - 1, 0);
                return u(len, v);
            }

            Bits se(int value) {
                return ue(value <= 0 ? -2 * value : 2 * value - 1);
            }

            Bits align() {
                while (count != 0) bit(0);
                return this;
            }

            Bits trailing() {
                bit(1);
                return align();
            }

            private void bit(int b) {
                current = current << 1 | b;
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }

            byte[] bytes() {
                return out.toByteArray();
            }
        }

        private static final class Box {
            private final String type;
            private final ByteArrayOutputStream body = new ByteArrayOutputStream();

            Box(String type) { this.type = type; }

            Box u8(int v) { body.write(v); return this; }
            Box u16(int v) { body.write(v >> 8); body.write(v); return this; }
            Box u32(int v) { u16(v >>> 16); return u16(v & 0xFFFF); }
            Box zeros(int n) { body.writeBytes(new byte[n]); return this; }
            Box raw(byte[] bytes) { body.writeBytes(bytes); return this; }
            Box box(Box child) { return raw(child.bytes()); }

            Box matrix() {
                return u32(0x00010000).u32(0).u32(0).u32(0).u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
            }

            byte[] bytes() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int size = body.size() + 8;
                out.write(size >>> 24); out.write(size >>> 16); out.write(size >>> 8); out.write(size);
                out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
                out.writeBytes(body.toByteArray());
                return out.toByteArray();
            }
        }
    }
}
