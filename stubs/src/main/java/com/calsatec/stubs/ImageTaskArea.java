// Part of the backend stand-in (not the real service): the unified tasks API for kind=image.
// POST /api/v1/tasks with kind=image stores a task (queued); its first GET reports it succeeded,
// with the reference assets its inputs name; /output answers a PNG of one solid colour computed
// from the prompt, at the size the inputs ask for (aspectRatio, resolution 1K/2K/4K, default 1K
// square). Also list, rename, delete, cancel, and add the result to the account's asset library.
// Requests for other kinds or ids are left to the other areas.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Keeps image tasks in a concurrent map keyed by a random "img_" token, and checks each one
 * against the account that backend.accountId gives for the request. A POST of another kind, or a
 * path whose id is not in the map, returns false with the body restored, so a later area can
 * answer it; a task of another account answers 404. Only a plain GET moves a task from queued to
 * succeeded, so output answers 409 until that GET, and always after a cancel that came first. The
 * PNG is redrawn on each request: resolution "2K" with aspectRatio "16:9" gives 2048 by 2048*9/16
 * = 1152.
 */
final class ImageTaskArea implements Backend.Area {
    private static final String TASKS = "/api/v1/tasks";

    private static final class Task {
        final String id = Http.token("img_");
        final String accountId;
        final String modelId;
        final String prompt;
        final JsonObject inputs;
        final long createdAt = System.currentTimeMillis();
        String status = "queued";
        String name = "";

        Task(String accountId, String modelId, String prompt, JsonObject inputs) {
            this.accountId = accountId;
            this.modelId = modelId;
            this.prompt = prompt;
            this.inputs = inputs;
        }
    }

    private final Backend backend;
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    ImageTaskArea(Backend backend) {
        this.backend = backend;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        if (path.equals(TASKS) && method.equals("POST")) {
            byte[] raw = ex.getRequestBody().readAllBytes();
            // The body is put back, so another area can read a task of another kind.
            ex.setStreams(new ByteArrayInputStream(raw), null);
            String text = new String(raw, StandardCharsets.UTF_8);
            JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            if (!Http.str(body, "kind").equals("image")) return false;
            String account = backend.accountId(ex);
            JsonObject inputs = body.has("inputs") && body.get("inputs").isJsonObject() ? body.getAsJsonObject("inputs") : new JsonObject();
            Task task = new Task(account, Http.str(body, "model_id"), Http.str(body, "prompt"), inputs);
            tasks.put(task.id, task);
            Http.send(ex, 200, json(task));
            return true;
        }
        if (path.equals(TASKS) && method.equals("GET")) {
            String account = backend.accountId(ex);
            JsonArray items = new JsonArray();
            tasks.values().stream().filter(t -> t.accountId.equals(account))
                    .sorted((a, b) -> Long.compare(b.createdAt, a.createdAt)).forEach(t -> items.add(json(t)));
            // The other kinds' areas answer their own lists; this one lists only image tasks.
            JsonObject out = new JsonObject();
            out.add("items", items);
            Http.send(ex, 200, out);
            return true;
        }
        if (!path.startsWith(TASKS + "/")) return false;
        String[] parts = path.substring(TASKS.length() + 1).split("/");
        Task task = tasks.get(parts[0]);
        if (task == null) return false;
        if (!task.accountId.equals(backend.accountId(ex))) throw Http.fail(404, "task_not_found", "任务不存在");
        String action = parts.length > 1 ? parts[1] : "";
        switch (method + " " + action) {
            case "GET " -> {
                if (task.status.equals("queued")) task.status = "succeeded";
                JsonObject out = json(task);
                java.util.List<String> assetIds = new java.util.ArrayList<>();
                if (task.inputs.has("assetIds") && task.inputs.get("assetIds").isJsonArray()) {
                    task.inputs.getAsJsonArray("assetIds").forEach(id -> assetIds.add(id.getAsString()));
                }
                backend.area(AssetArea.class).addTaskAssets(out, task.accountId, assetIds);
                Http.send(ex, 200, out);
            }
            case "GET output" -> {
                if (!task.status.equals("succeeded")) throw Http.fail(409, "task_not_finished", "任务尚未完成");
                byte[] png = png(task);
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(png);
                }
            }
            case "PUT name" -> {
                task.name = Http.str(Http.readJson(ex), "name").trim();
                Http.send(ex, 200, json(task));
            }
            case "POST cancel" -> {
                if (!task.status.equals("succeeded")) task.status = "cancelled";
                Http.send(ex, 200, json(task));
            }
            case "DELETE " -> {
                tasks.remove(task.id);
                Http.sendEmpty(ex, 204);
            }
            case "POST asset" -> backend.area(AssetArea.class).addTaskResult(ex, task.accountId, task.id, ".png", "image/png", png(task));
            default -> throw Http.fail(405, "method_not_allowed", method + " " + path);
        }
        return true;
    }

    private static JsonObject json(Task task) {
        JsonObject out = new JsonObject();
        out.addProperty("id", task.id);
        out.addProperty("kind", "image");
        out.addProperty("status", task.status);
        out.addProperty("modelId", task.modelId);
        out.addProperty("modelDisplayName", task.modelId);
        out.addProperty("prompt", task.prompt);
        out.addProperty("resultName", task.name);
        out.addProperty("errorMessage", "");
        out.addProperty("chargedCredits", 0);
        out.addProperty("createdAtMillis", task.createdAt);
        out.add("inputs", task.inputs);
        return out;
    }

    /** Width and height: the long side from resolution (1K 1024, 2K 2048, 4K 4096), the short one from aspectRatio. */
    static int[] size(JsonObject inputs) {
        String resolution = Http.str(inputs, "resolution").toUpperCase();
        int longSide = resolution.startsWith("4") ? 4096 : resolution.startsWith("2") ? 2048 : 1024;
        String[] ratio = Http.str(inputs, "aspectRatio").split(":");
        int w = 1, h = 1;
        if (ratio.length == 2) {
            try {
                w = Integer.parseInt(ratio[0].trim());
                h = Integer.parseInt(ratio[1].trim());
            } catch (NumberFormatException e) {
                w = h = 1;
            }
        }
        return w >= h ? new int[] {longSide, Math.max(1, longSide * h / w)} : new int[] {Math.max(1, longSide * w / h), longSide};
    }

    /** The colour of a prompt: the first three bytes of its SHA-256. */
    static Color colour(String prompt) {
        String hex = Http.sha256Hex(prompt);
        return new Color(Integer.parseInt(hex.substring(0, 6), 16));
    }

    private static byte[] png(Task task) throws IOException {
        int[] size = size(task.inputs);
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour(task.prompt));
        g.fillRect(0, 0, size[0], size[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
