// Part of the backend stand-in (not the real service): chat relay jobs that carry an image.
// POST /api/v1/chat-relay/jobs whose last user message holds an image (a data: URL) gets a job
// whose reply is a prompt computed from that image: its size and its mean colour in words.
// Jobs without an image are left to ChatArea. Upstream's chat completions answer an image the same way.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class VisionRelayArea implements Backend.Area {
    private static final String RELAY_JOBS = "/api/v1/chat-relay/jobs";

    private final Map<String, JsonObject> jobs = new ConcurrentHashMap<>();

    VisionRelayArea(Backend backend) {
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith(RELAY_JOBS + "/")) {
            JsonObject job = jobs.get(path.substring(RELAY_JOBS.length() + 1));
            if (job == null) return false;
            Http.send(ex, 200, job);
            return true;
        }
        if (!path.equals(RELAY_JOBS) || !ex.getRequestMethod().equalsIgnoreCase("POST")) return false;
        byte[] raw = ex.getRequestBody().readAllBytes();
        // The body is put back for ChatArea when it carries no image.
        ex.setStreams(new ByteArrayInputStream(raw), null);
        JsonObject body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
        String dataUrl = lastImage(body.get("requestBody"));
        if (dataUrl.isEmpty()) return false;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1))));
        if (image == null) throw Http.fail(400, "bad_image", "图片无法解析");
        String reply = describe(image);
        String id = Http.token("vjob_");
        jobs.put(id, job(reply));
        JsonObject out = new JsonObject();
        out.addProperty("jobId", id);
        out.addProperty("message", "queued");
        Http.send(ex, 200, out);
        return true;
    }

    /** The prompt for an image: its size and the name and hex of its mean colour. */
    static String describe(BufferedImage image) {
        long r = 0, g = 0, b = 0;
        int w = image.getWidth(), h = image.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        long n = (long) w * h;
        int mr = (int) (r / n), mg = (int) (g / n), mb = (int) (b / n);
        return String.format("%d×%d 的画面，主色调为%s（#%02X%02X%02X）", w, h, colourName(mr, mg, mb), mr, mg, mb);
    }

    private static String colourName(int r, int g, int b) {
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        if (hsb[2] < 0.2f) return "黑色";
        if (hsb[1] < 0.15f) return hsb[2] > 0.85f ? "白色" : "灰色";
        float hue = hsb[0] * 360f;
        if (hue < 20 || hue >= 330) return "红色";
        if (hue < 45) return "橙色";
        if (hue < 70) return "黄色";
        if (hue < 160) return "绿色";
        if (hue < 200) return "青色";
        if (hue < 260) return "蓝色";
        return "紫色";
    }

    /** The prompt for the image an OpenAI-style chat body carries (Upstream's chat answers with it), or "". */
    static String describeImageIn(JsonElement requestBody) throws IOException {
        String dataUrl = lastImage(requestBody);
        if (dataUrl.isEmpty()) return "";
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                Base64.getDecoder().decode(dataUrl.substring(dataUrl.indexOf(',') + 1))));
        return image == null ? "" : describe(image);
    }

    /** The last image_url of the user messages of an OpenAI-style body, or "". */
    private static String lastImage(JsonElement requestBody) {
        if (requestBody == null || !requestBody.isJsonObject()) return "";
        JsonElement messages = requestBody.getAsJsonObject().get("messages");
        if (messages == null || !messages.isJsonArray()) return "";
        String found = "";
        for (JsonElement message : messages.getAsJsonArray()) {
            JsonElement content = message.getAsJsonObject().get("content");
            if (content == null || !content.isJsonArray()) continue;
            for (JsonElement part : content.getAsJsonArray()) {
                JsonObject p = part.getAsJsonObject();
                if (p.has("image_url") && p.get("image_url").isJsonObject()) {
                    String url = Http.str(p.getAsJsonObject("image_url"), "url");
                    if (url.startsWith("data:")) found = url;
                }
            }
        }
        return found;
    }

    private static JsonObject job(String reply) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject response = new JsonObject();
        response.addProperty("object", "chat.completion");
        response.add("choices", choices);
        JsonObject usage = new JsonObject();
        usage.addProperty("inputTokens", 0);
        usage.addProperty("outputTokens", reply.length());
        JsonObject job = new JsonObject();
        job.addProperty("status", "completed");
        job.addProperty("message", "completed");
        job.add("response", response);
        job.add("usage", usage);
        return job;
    }
}
