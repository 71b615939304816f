// A stand-in for an OpenAI-compatible upstream relay ("UP"), not a real provider: the base URL of a chat/image
// API config points at https://127.0.0.1:PORT/v1. Paths are served with or without the /v1 prefix:
// GET models (a fixed model list), POST chat/completions (the reply is made from the last user message, with a call
// of an offered app tool when it asks for a video or a picture),
// POST images/generations (a PNG of one colour taken from the prompt, at the asked pixel size; ratio sizes
// such as "1:1" and sizes other than 1024x1024, 1792x1024, 1024x1792 are refused as a 400), GET files/{id}.png,
// GET audio/voices?model= (the voices of an audio model of the list, 404 for others), POST audio/speech (a WAV tone
// whose length comes from the input text and pitch from the voice; 404 for a model that is not an audio model),
// and GET dashboard/billing/subscription (total 10 USD minus what this key's calls used). A key is accepted
// when it starts with "sk-", in whichever header the client sends it (Authorization Bearer, x-api-key,
// x-goog-api-key, api-key). The headers of the last request are kept for tests.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * Records each request's headers and trims an optional /v1 prefix. Stored image files are answered
 * without a key; every other path is routed only after the key check. Spending is summed per key
 * in a concurrent map (0.01 per chat, 0.04 per image), and the billing path reports it against a
 * fixed 10.00 total. Generated PNGs are kept in memory under their generated names.
 */
public final class Upstream {
    static final List<String[]> MODELS = List.of(
            new String[] {"gpt-4o-mini", "openai"},
            new String[] {"gpt-image-1", "openai"},
            new String[] {"sora-2", "openai"},
            new String[] {"tts-1", "openai"},
            new String[] {"text-embedding-3-small", "openai"});
    private static final Set<String> SIZES = Set.of("1024x1024", "1792x1024", "1024x1792");
    private static final BigDecimal TOTAL = new BigDecimal("10.00");
    private static final BigDecimal CHAT_PRICE = new BigDecimal("0.01");
    private static final BigDecimal IMAGE_PRICE = new BigDecimal("0.04");

    private final Map<String, BigDecimal> used = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile Map<String, List<String>> lastHeaders = Map.of();
    private String origin = "";

    void setOrigin(String origin) {
        this.origin = origin;
    }

    /** Header names (lower case) and values of the last request, as the client sent them. */
    public Map<String, List<String>> lastHeaders() {
        return lastHeaders;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, List<String>> headers = new ConcurrentHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), List.copyOf(v)));
        lastHeaders = headers;
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/v1/")) path = path.substring(3);
        if (path.startsWith("/files/")) {
            byte[] png = files.get(path.substring("/files/".length()));
            if (png == null) {
                error(ex, 404, "file not found");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
            return;
        }
        String key = key(ex);
        // Any key with the sk- prefix passes, unlike OpenAI, which rejects keys it did not issue.
        if (!key.startsWith("sk-")) {
            error(ex, 401, "Incorrect API key provided");
            return;
        }
        switch (path) {
            case "/models" -> models(ex);
            case "/chat/completions" -> chat(ex, key);
            case "/images/generations" -> image(ex, key);
            case "/audio/voices" -> voices(ex);
            case "/audio/speech" -> speech(ex);
            case "/dashboard/billing/subscription" -> balance(ex, key);
            default -> error(ex, 404, "Unknown path " + ex.getRequestURI().getPath());
        }
    }

    private static String key(HttpExchange ex) {
        String bearer = Http.bearer(ex);
        if (!bearer.isEmpty()) return bearer;
        for (String name : List.of("x-api-key", "x-goog-api-key", "api-key")) {
            String value = ex.getRequestHeaders().getFirst(name);
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private void models(HttpExchange ex) throws IOException {
        Http.requireMethod(ex, "GET");
        JsonArray data = new JsonArray();
        for (String[] model : MODELS) {
            JsonObject row = new JsonObject();
            row.addProperty("id", model[0]);
            row.addProperty("object", "model");
            row.addProperty("owned_by", model[1]);
            data.add(row);
        }
        JsonObject body = new JsonObject();
        body.addProperty("object", "list");
        body.add("data", data);
        Http.send(ex, 200, body);
    }

    /**
     * The stream flag is never read, so a streaming request still gets one JSON body, unlike
     * OpenAI, which answers stream true with server-sent events.
     */
    private void chat(HttpExchange ex, String key) throws IOException {
        Http.requireMethod(ex, "POST");
        JsonObject request = Http.readJson(ex);
        String prompt = "";
        JsonArray messages = request.has("messages") && request.get("messages").isJsonArray()
                ? request.getAsJsonArray("messages") : new JsonArray();
        for (int i = 0; i < messages.size(); i++) {
            JsonObject message = messages.get(i).getAsJsonObject();
            if ("user".equals(Http.str(message, "role"))) prompt = text(message.get("content"));
        }
        used.merge(key, CHAT_PRICE, BigDecimal::add);
        String vision = VisionRelayArea.describeImageIn(request);
        String reply = vision.isEmpty() ? "收到：" + prompt : vision;
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply);
        // Offered app tools are called when the message asks for a video or a picture.
        String tool = prompt.contains("视频") ? "prepare_video_prompt" : prompt.contains("图") ? "prepare_image_prompt" : "";
        if (!tool.isEmpty() && request.toString().contains("\"" + tool + "\"")) {
            JsonObject arguments = new JsonObject();
            arguments.addProperty("prompt", prompt);
            JsonObject function = new JsonObject();
            function.addProperty("name", tool);
            function.addProperty("arguments", arguments.toString());
            JsonObject call = new JsonObject();
            call.addProperty("id", Http.token("call_"));
            call.addProperty("type", "function");
            call.add("function", function);
            JsonArray calls = new JsonArray();
            calls.add(call);
            message.add("tool_calls", calls);
        }
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        // These counts are string lengths in characters, unlike OpenAI, which reports tokens.
        usage.addProperty("prompt_tokens", prompt.length());
        usage.addProperty("completion_tokens", reply.length());
        usage.addProperty("total_tokens", prompt.length() + reply.length());
        JsonObject body = new JsonObject();
        body.addProperty("id", Http.token("chatcmpl-"));
        body.addProperty("object", "chat.completion");
        body.addProperty("model", Http.str(request, "model"));
        body.add("choices", choices);
        body.add("usage", usage);
        Http.send(ex, 200, body);
    }

    /** The text of a message content: a string, or the text parts of a content array. */
    private static String text(com.google.gson.JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder out = new StringBuilder();
        if (content.isJsonArray()) {
            for (com.google.gson.JsonElement part : content.getAsJsonArray()) {
                if (part.isJsonObject() && "text".equals(Http.str(part.getAsJsonObject(), "type"))) out.append(Http.str(part.getAsJsonObject(), "text"));
            }
        }
        return out.toString();
    }

    /**
     * Exactly one image is made whatever n asks for, and response_format is not read, so a request
     * for b64_json still gets a URL, unlike OpenAI, which honours both.
     */
    private void image(HttpExchange ex, String key) throws IOException {
        Http.requireMethod(ex, "POST");
        JsonObject request = Http.readJson(ex);
        String size = Http.str(request, "size").isEmpty() ? "1024x1024" : Http.str(request, "size");
        if (!SIZES.contains(size)) {
            error(ex, 400, "Invalid size '" + size + "'. Supported sizes are 1024x1024, 1792x1024, 1024x1792.");
            return;
        }
        String quality = Http.str(request, "quality");
        if (!quality.isEmpty() && !quality.equals("standard") && !quality.equals("hd")) {
            error(ex, 400, "Invalid quality '" + quality + "'. Supported values are standard and hd.");
            return;
        }
        String prompt = Http.str(request, "prompt");
        int width = Integer.parseInt(size.substring(0, size.indexOf('x')));
        int height = Integer.parseInt(size.substring(size.indexOf('x') + 1));
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(Integer.parseInt(Http.sha256Hex(prompt).substring(0, 6), 16));
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        String name = Http.token("img-") + ".png";
        files.put(name, png.toByteArray());
        used.merge(key, IMAGE_PRICE, BigDecimal::add);
        JsonObject item = new JsonObject();
        item.addProperty("url", origin + "/v1/files/" + name);
        item.addProperty("revised_prompt", prompt);
        JsonArray data = new JsonArray();
        data.add(item);
        JsonObject body = new JsonObject();
        body.addProperty("created", System.currentTimeMillis() / 1000);
        body.add("data", data);
        Http.send(ex, 200, body);
    }

    private void voices(HttpExchange ex) throws IOException {
        Http.requireMethod(ex, "GET");
        String model = Http.query(ex).getOrDefault("model", "");
        if (!model.startsWith("tts-")) {
            error(ex, 404, "The model '" + model + "' has no voices");
            return;
        }
        JsonArray data = new JsonArray();
        for (String[] voice : new String[][] {{"alloy", "neutral"}, {"nova", "female"}, {"onyx", "male"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("voice_id", voice[0]);
            row.addProperty("name", model + " " + voice[0]);
            row.addProperty("gender", voice[1]);
            data.add(row);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        Http.send(ex, 200, body);
    }

    /**
     * response_format is not read and the body is always WAV, unlike OpenAI, which returns MP3 by
     * default and the requested format otherwise.
     */
    private void speech(HttpExchange ex) throws IOException {
        Http.requireMethod(ex, "POST");
        JsonObject body = Http.readJson(ex);
        String model = Http.str(body, "model");
        if (!model.startsWith("tts-")) {
            error(ex, 404, "The model '" + model + "' does not generate speech");
            return;
        }
        String input = Http.str(body, "input");
        if (input.isBlank()) {
            error(ex, 400, "input is required");
            return;
        }
        float speed = body.has("speed") ? body.get("speed").getAsFloat() : 1f;
        AssetArea.sendBytes(ex, "audio/wav", AudioArea.wav(input, Http.str(body, "voice"), speed));
    }

    private void balance(HttpExchange ex, String key) throws IOException {
        Http.requireMethod(ex, "GET");
        JsonObject body = new JsonObject();
        body.addProperty("object", "billing_subscription");
        body.addProperty("total", TOTAL);
        body.addProperty("used", used.getOrDefault(key, BigDecimal.ZERO));
        body.addProperty("currency", "USD");
        Http.send(ex, 200, body);
    }

    /** An OpenAI-style error: {"error": {"message", "type"}}. */
    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", status == 401 ? "authentication_error" : "invalid_request_error");
        JsonObject body = new JsonObject();
        body.add("error", error);
        Http.send(ex, status, body);
    }
}
