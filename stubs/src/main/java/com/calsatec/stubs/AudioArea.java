// A stand-in for the backend's audio area, not the real service: an audio model's voices and their
// previews, and audio tasks (kind=audio) whose speech is a WAV tone computed from the text, speed and voice.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for speech: the voices of an audio model, the voice preview, and audio tasks
 * (POST /api/v1/tasks with kind=audio, the task list, output, rename, delete, add to the asset
 * library). Speech is a WAV tone: its pitch comes from the voice id, its length from the text
 * length and the speed. Tasks finish at once.
 */
public final class AudioArea implements Backend.Area {
    private static final String TASK_ID_PREFIX = "aud_";
    /** The voices every audio model offers: id, name, gender, language, description. */
    private static final String[][] VOICES = {
        {"zh_female_1", "晓晓", "女", "zh-CN", "温柔知性"},
        {"zh_male_1", "云希", "男", "zh-CN", "沉稳磁性"},
        {"en_female_1", "Emma", "女", "en-US", "Bright narrator"},
        {"en_male_1", "Ryan", "男", "en-US", "Calm storyteller"},
    };

    public record Task(String id, String accountId, JsonObject json, byte[] wav) {}

    private final Backend backend;
    public final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final Set<String> deleted = ConcurrentHashMap.newKeySet();

    public AudioArea(Backend backend) {
        this.backend = backend;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/api/v1/models/") && (path.endsWith("/voices") || path.endsWith("/voice-preview"))) {
            backend.accountId(ex);
            String modelId = path.substring("/api/v1/models/".length(), path.lastIndexOf('/'));
            audioModel(modelId);
            if (path.endsWith("/voices")) {
                Http.requireMethod(ex, "GET");
                JsonArray items = new JsonArray();
                for (String[] v : VOICES) {
                    JsonObject o = new JsonObject();
                    o.addProperty("voiceId", v[0]);
                    o.addProperty("name", v[1]);
                    o.addProperty("gender", v[2]);
                    o.addProperty("language", v[3]);
                    o.addProperty("description", v[4]);
                    items.add(o);
                }
                JsonObject body = new JsonObject();
                body.add("items", items);
                Http.send(ex, 200, body);
            } else {
                Http.requireMethod(ex, "POST");
                JsonObject body = Http.readJson(ex);
                String voice = Http.str(body, "voice_id");
                if (voice.isBlank()) throw Http.fail(400, "voice_required", "voice_id is required");
                AssetArea.sendBytes(ex, "audio/wav", wav(voice, voice, speed(body, "speed")));
            }
            return true;
        }
        if (path.equals("/api/v1/tasks")) {
            String account = backend.accountId(ex);
            if (ex.getRequestMethod().equalsIgnoreCase("GET")) {
                JsonArray items = new JsonArray();
                tasks.stream().filter(t -> t.accountId.equals(account)).forEach(t -> items.add(t.json.deepCopy()));
                backend.area(VideoArea.class).listTasks(account, ex, items); // the task list holds every kind
                JsonArray gone = new JsonArray();
                deleted.forEach(gone::add);
                JsonObject body = new JsonObject();
                body.add("items", items);
                body.add("deletedTaskIds", gone);
                Http.send(ex, 200, body);
                return true;
            }
            if (!ex.getRequestMethod().equalsIgnoreCase("POST")) return false;
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8).isBlank() ? "{}" : new String(raw, StandardCharsets.UTF_8));
            JsonObject body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            if (!"audio".equals(Http.str(body, "kind"))) {
                ex.setStreams(new ByteArrayInputStream(raw), null); // another area's task kind
                return false;
            }
            Http.send(ex, 200, submit(account, body).json);
            return true;
        }
        if (!path.startsWith("/api/v1/tasks/" + TASK_ID_PREFIX)) return false;
        String account = backend.accountId(ex);
        String[] parts = path.substring("/api/v1/tasks/".length()).split("/");
        Task task = tasks.stream().filter(t -> t.id.equals(parts[0]) && t.accountId.equals(account)).findFirst()
                .orElseThrow(() -> Http.fail(404, "task_not_found", "任务不存在"));
        String action = parts.length > 1 ? parts[1] : "";
        switch (action) {
            case "" -> {
                if (ex.getRequestMethod().equalsIgnoreCase("DELETE")) {
                    tasks.remove(task);
                    deleted.add(task.id);
                    Http.sendEmpty(ex, 204);
                } else {
                    Http.requireMethod(ex, "GET");
                    Http.send(ex, 200, task.json);
                }
            }
            case "output" -> { Http.requireMethod(ex, "GET"); AssetArea.sendBytes(ex, "audio/wav", task.wav); }
            case "name" -> {
                Http.requireMethod(ex, "PUT");
                task.json.addProperty("resultName", Http.str(Http.readJson(ex), "name"));
                Http.send(ex, 200, task.json);
            }
            case "cancel" -> { Http.requireMethod(ex, "POST"); Http.send(ex, 200, task.json); }
            case "asset" -> {
                Http.requireMethod(ex, "POST");
                backend.area(AssetArea.class).addTaskResult(ex, account, task.id, ".wav", "audio/wav", task.wav);
            }
            default -> throw Http.fail(404, "not_found", "no such task action");
        }
        return true;
    }

    private JsonObject audioModel(String modelId) {
        return backend.models().stream()
                .filter(m -> modelId.equals(Http.str(m, "id")) && "audio".equals(Http.str(m, "kind")))
                .findFirst().orElseThrow(() -> Http.fail(404, "model_not_found", "音频模型不存在"));
    }

    private Task submit(String account, JsonObject body) {
        JsonObject model = audioModel(Http.str(body, "model_id"));
        String prompt = Http.str(body, "prompt");
        if (prompt.isBlank()) throw Http.fail(400, "prompt_required", "请输入需要转换成语音的文字");
        JsonObject inputs = body.has("inputs") && body.get("inputs").isJsonObject() ? body.getAsJsonObject("inputs") : new JsonObject();
        String voice = Http.str(inputs, "voiceId");
        byte[] wav = wav(prompt, voice, speed(inputs, "speed"));
        long now = System.currentTimeMillis();
        JsonObject json = new JsonObject();
        String id = Http.token(TASK_ID_PREFIX);
        json.addProperty("id", id);
        json.addProperty("kind", "audio");
        json.addProperty("status", "succeeded");
        json.addProperty("resultName", "");
        json.addProperty("modelId", Http.str(model, "id"));
        json.addProperty("modelDisplayName", Http.str(model, "displayName"));
        json.addProperty("prompt", prompt);
        json.addProperty("chargedCredits", 0);
        json.addProperty("createdAtMillis", now);
        json.addProperty("startedAtMillis", now);
        json.addProperty("completedAtMillis", now);
        json.add("inputs", inputs.deepCopy());
        JsonObject info = new JsonObject();
        info.addProperty("contentType", "audio/wav");
        info.addProperty("fileName", id + ".wav");
        info.addProperty("durationSeconds", Math.max(1, (wav.length - 44) / (2 * RATE)));
        json.add("resultInfo", info);
        Task task = new Task(id, account, json, wav);
        tasks.add(task);
        return task;
    }

    private static float speed(JsonObject o, String key) {
        try {
            float s = o.has(key) ? o.get(key).getAsFloat() : 1f;
            return s > 0 ? s : 1f;
        } catch (RuntimeException e) {
            return 1f;
        }
    }

    private static final int RATE = 8000;

    /** A mono 16-bit WAV: 0.12 s per character of text divided by speed (0.3..20 s), pitch 220..660 Hz from the voice. */
    static byte[] wav(String text, String voice, float speed) {
        double seconds = Math.min(20, Math.max(0.3, text.codePointCount(0, text.length()) * 0.12 / speed));
        int samples = (int) (seconds * RATE);
        double hz = 220 + Math.floorMod(voice.hashCode(), 441);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * hz * i / RATE) * 8000));
        return b.array();
    }
}
