// A stand-in for the backend's chat area, not the real service: conversations kept in memory per
// account, chat turns and chat relay jobs answered at once with a reply made from the last user
// message (and a generation tool call when that message asks for an image or a video), and each
// account's chat preferences (default chat, image and video models).
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves chat routes from in-memory maps. handle matches the path in a fixed order: preferences,
 * relay jobs, tasks, then conversations. It returns false for paths it does not own, and for task
 * ids it never made, so the caller can try other areas. Conversations and preferences are keyed by
 * the account id that backend.accountId gives for the request. Tasks and relay jobs sit in shared
 * maps keyed only by their generated ids. Each posted message goes through addTurn, which appends
 * the user message and the reply from replyTo, may add a tool call awaiting confirmation, and
 * records a succeeded task at once. Exports build a ZIP of the Markdown transcript in memory and
 * hand it to AssetArea as a new asset of the account.
 */
public final class ChatArea implements Backend.Area {
    private static final String CONVERSATIONS = "/api/v1/conversations";
    private static final String RELAY_JOBS = "/api/v1/chat-relay/jobs";
    private static final String CHAT_PREFERENCES = "/api/v1/account/chat-preferences";

    private final Backend backend;
    /** accountId -> (conversation id -> conversation JSON as GET sends it). */
    private final Map<String, Map<String, JsonObject>> conversations = new ConcurrentHashMap<>();
    /** Chat turn tasks made here: task id -> task JSON. */
    private final Map<String, JsonObject> tasks = new ConcurrentHashMap<>();
    /** Relay jobs: job id -> job status JSON. */
    private final Map<String, JsonObject> relayJobs = new ConcurrentHashMap<>();
    /** accountId -> chat preferences as GET sends them. */
    private final Map<String, JsonObject> preferences = new ConcurrentHashMap<>();

    public ChatArea(Backend backend) {
        this.backend = backend;
    }

    /** The reply the stand-in gives to a user message. */
    public static String replyTo(String prompt) {
        String text = prompt == null ? "" : prompt.trim();
        return "收到（" + text.length() + " 字）：" + text;
    }

    /** A conversation of the account, as GET sends it, or null. */
    public JsonObject conversation(String accountId, String id) {
        return of(accountId).get(id);
    }

    /** Adds a conversation for the account from code (tests); returns its id. */
    public String addConversation(String accountId, String title, String... userMessages) {
        JsonObject conversation = newConversation(title, "", "");
        for (String message : userMessages) addTurn(conversation, message);
        of(accountId).put(conversation.get("id").getAsString(), conversation);
        return conversation.get("id").getAsString();
    }

    /** Starts a relay job (as POST /api/v1/chat-relay/jobs would) whose reply is made from the prompt. */
    public String addRelayJob(String prompt) {
        String id = "job_" + UUID.randomUUID().toString().replace("-", "");
        relayJobs.put(id, relayJob(prompt));
        return id;
    }

    /** The account's chat preferences: revision (0 until first set), defaultChatModelId, defaultImageModelId, defaultVideoModelId. */
    public JsonObject chatPreferences(String accountId) {
        return preferences.computeIfAbsent(accountId, key -> {
            JsonObject initial = new JsonObject();
            initial.addProperty("revision", 0);
            for (String name : new String[] {"defaultChatModelId", "defaultImageModelId", "defaultVideoModelId"}) {
                initial.add(name, com.google.gson.JsonNull.INSTANCE);
            }
            return initial;
        });
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (path.equals(CHAT_PREFERENCES)) {
            JsonObject mine = chatPreferences(backend.accountId(ex));
            if (ex.getRequestMethod().equalsIgnoreCase("PATCH")) {
                JsonObject body = Http.readJson(ex);
                // initialize_if_unset only seeds an account that has never set its preferences.
                boolean seed = body.has("initialize_if_unset") && body.get("initialize_if_unset").getAsBoolean();
                synchronized (mine) {
                    if (!seed || mine.get("revision").getAsInt() == 0) {
                        for (String kind : new String[] {"chat", "image", "video"}) {
                            JsonElement value = body.get("default_" + kind + "_model_id");
                            if (value != null) mine.add("default" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "ModelId", value);
                        }
                        mine.addProperty("revision", mine.get("revision").getAsInt() + 1);
                    }
                }
            } else {
                Http.requireMethod(ex, "GET");
            }
            Http.send(ex, 200, mine);
            return true;
        }
        if (path.equals(RELAY_JOBS)) {
            Http.requireMethod(ex, "POST");
            JsonObject body = Http.readJson(ex);
            String id = "job_" + UUID.randomUUID().toString().replace("-", "");
            relayJobs.put(id, relayJob(lastUserText(body.get("requestBody"))));
            JsonObject out = new JsonObject();
            out.addProperty("jobId", id);
            out.addProperty("message", "queued");
            Http.send(ex, 200, out);
            return true;
        }
        if (path.startsWith(RELAY_JOBS + "/")) {
            Http.requireMethod(ex, "GET");
            JsonObject job = relayJobs.get(path.substring(RELAY_JOBS.length() + 1));
            if (job == null) throw Http.fail(404, "not_found", "没有这个任务");
            Http.send(ex, 200, job);
            return true;
        }
        if (path.startsWith("/api/v1/tasks/")) {
            JsonObject task = tasks.get(path.substring("/api/v1/tasks/".length()));
            if (task == null) return false;
            Http.requireMethod(ex, "GET");
            backend.accountId(ex);
            Http.send(ex, 200, task);
            return true;
        }
        if (!path.equals(CONVERSATIONS) && !path.startsWith(CONVERSATIONS + "/")) return false;
        Map<String, JsonObject> mine = of(backend.accountId(ex));
        String[] parts = path.substring(CONVERSATIONS.length()).split("/");
        String method = ex.getRequestMethod().toUpperCase();
        if (parts.length == 0 || parts.length == 1) {
            if (method.equals("GET")) {
                JsonArray items = new JsonArray();
                mine.values().stream()
                        .sorted((a, b) -> Long.compare(b.get("updatedAtMillis").getAsLong(), a.get("updatedAtMillis").getAsLong()))
                        .forEach(items::add);
                JsonObject out = new JsonObject();
                out.add("items", items);
                Http.send(ex, 200, out);
            } else {
                Http.requireMethod(ex, "POST");
                JsonObject body = Http.readJson(ex);
                JsonObject conversation = newConversation(Http.str(body, "title"), Http.str(body, "model_id"),
                        Http.str(body, "system_prompt"));
                JsonElement initial = body.get("initial_messages");
                if (initial != null && initial.isJsonArray()) {
                    for (JsonElement message : initial.getAsJsonArray()) {
                        JsonObject m = message.getAsJsonObject();
                        conversation.getAsJsonArray("messages").add(message(Http.str(m, "role"), Http.str(m, "content"), ""));
                    }
                }
                mine.put(conversation.get("id").getAsString(), conversation);
                Http.send(ex, 200, conversation);
            }
            return true;
        }
        JsonObject conversation = mine.get(parts[1]);
        if (conversation == null) throw Http.fail(404, "conversation_not_found", "对话不存在");
        if (parts.length == 2) {
            switch (method) {
                case "GET" -> Http.send(ex, 200, conversation);
                case "PUT", "PATCH" -> {
                    JsonObject body = Http.readJson(ex);
                    for (String[] key : new String[][] {{"title", "title"}, {"model_id", "modelId"},
                            {"system_prompt", "systemPrompt"}, {"system", "systemPrompt"}}) {
                        JsonElement value = body.get(key[0]);
                        if (value != null && !value.isJsonNull()) conversation.addProperty(key[1], value.getAsString());
                    }
                    touch(conversation);
                    Http.send(ex, 200, conversation);
                }
                case "DELETE" -> {
                    mine.remove(parts[1]);
                    Http.sendEmpty(ex, 204);
                }
                default -> throw Http.fail(405, "method_not_allowed", method + " not allowed");
            }
            return true;
        }
        switch (parts[2]) {
            case "messages" -> {
                Http.requireMethod(ex, "POST");
                JsonObject body = Http.readJson(ex);
                JsonObject task = addTurn(conversation, Http.str(body, "content"));
                Http.send(ex, 200, task);
            }
            case "tool-calls" -> {
                // /tool-calls/{callId}/{confirm|cancel}
                Http.requireMethod(ex, "POST");
                if (parts.length != 5) throw Http.fail(404, "not_found", "no such endpoint: " + path);
                JsonObject call = null;
                for (JsonElement element : conversation.getAsJsonArray("toolCalls")) {
                    if (element.getAsJsonObject().get("id").getAsString().equals(parts[3])) call = element.getAsJsonObject();
                }
                if (call == null) throw Http.fail(404, "tool_call_not_found", "生成卡片不存在");
                call.addProperty("status", parts[4].equals("confirm") ? "confirmed" : "cancelled");
                touch(conversation);
                Http.send(ex, 200, new JsonObject());
            }
            case "export-files" -> {
                // The conversation's one file here: its messages as Markdown, made at each request.
                Http.requireMethod(ex, "GET");
                JsonObject item = new JsonObject();
                item.addProperty("id", TRANSCRIPT_ID);
                item.addProperty("name", transcriptName(conversation));
                item.addProperty("mediaType", "text/markdown");
                item.addProperty("sizeBytes", transcript(conversation).length);
                item.addProperty("generated", false);
                JsonArray items = new JsonArray();
                items.add(item);
                JsonObject out = new JsonObject();
                out.add("items", items);
                Http.send(ex, 200, out);
            }
            case "exports" -> {
                // A ZIP of the chosen files (named prefix + name), with a manifest when asked, kept as
                // an asset of the account whose content the app then downloads.
                Http.requireMethod(ex, "POST");
                JsonObject body = Http.readJson(ex);
                java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
                JsonArray listed = new JsonArray();
                try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                    for (JsonElement id : body.getAsJsonArray("asset_ids")) {
                        if (!id.getAsString().equals(TRANSCRIPT_ID)) throw Http.fail(400, "file_not_in_conversation", "文件不属于该对话");
                        JsonObject names = body.has("names") ? body.getAsJsonObject("names") : new JsonObject();
                        String name = Http.str(body, "prefix") + (names.has(TRANSCRIPT_ID)
                                ? names.get(TRANSCRIPT_ID).getAsString() : transcriptName(conversation));
                        out.putNextEntry(new java.util.zip.ZipEntry(name));
                        out.write(transcript(conversation));
                        out.closeEntry();
                        listed.add(name);
                    }
                    if (body.has("include_manifest") && body.get("include_manifest").getAsBoolean()) {
                        JsonObject manifest = new JsonObject();
                        manifest.addProperty("conversation", conversation.get("title").getAsString());
                        manifest.add("files", listed);
                        out.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
                        out.write(manifest.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        out.closeEntry();
                    }
                }
                String filename = Http.str(body, "filename").isBlank() ? "对话导出" : Http.str(body, "filename");
                AssetArea.Asset asset = backend.area(AssetArea.class).add(backend.accountId(ex),
                        filename.endsWith(".zip") ? filename : filename + ".zip", "导出", "application/zip", zip.toByteArray(), "");
                JsonObject out = new JsonObject();
                out.add("asset", asset.json());
                Http.send(ex, 200, out);
            }
            default -> throw Http.fail(404, "not_found", "no such endpoint: " + path);
        }
        return true;
    }

    private static final String TRANSCRIPT_ID = "transcript";

    private static String transcriptName(JsonObject conversation) {
        return conversation.get("title").getAsString() + ".md";
    }

    /** The conversation's messages as Markdown: the title, then each message under its role. */
    private static byte[] transcript(JsonObject conversation) {
        StringBuilder text = new StringBuilder("# ").append(conversation.get("title").getAsString()).append("\n");
        for (JsonElement element : conversation.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            text.append("\n## ").append(Http.str(message, "role")).append("\n\n").append(Http.str(message, "content")).append("\n");
        }
        return text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private Map<String, JsonObject> of(String accountId) {
        return conversations.computeIfAbsent(accountId, key -> new ConcurrentHashMap<>());
    }

    private static JsonObject newConversation(String title, String modelId, String systemPrompt) {
        long now = System.currentTimeMillis();
        JsonObject conversation = new JsonObject();
        conversation.addProperty("id", "conv_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        conversation.addProperty("title", title.isBlank() ? "新对话" : title);
        conversation.addProperty("modelId", modelId);
        conversation.addProperty("systemPrompt", systemPrompt);
        conversation.addProperty("createdAtMillis", now);
        conversation.addProperty("updatedAtMillis", now);
        conversation.add("messages", new JsonArray());
        conversation.add("toolCalls", new JsonArray());
        return conversation;
    }

    /** Adds the user message and its reply (and a tool call when asked for a picture or a video); returns the task. */
    private JsonObject addTurn(JsonObject conversation, String content) {
        String taskId = "task_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        String reply = replyTo(content);
        JsonArray messages = conversation.getAsJsonArray("messages");
        messages.add(message("user", content, taskId));
        messages.add(message("assistant", reply, taskId));
        String tool = content.contains("视频") || content.toLowerCase().contains("video") ? "generate_video"
                : content.contains("图") || content.toLowerCase().contains("image") ? "generate_image" : "";
        if (!tool.isEmpty()) {
            JsonArray calls = conversation.getAsJsonArray("toolCalls");
            JsonObject call = new JsonObject();
            call.addProperty("id", "call_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            call.addProperty("parentTaskId", taskId);
            call.addProperty("name", tool);
            call.addProperty("status", "awaiting_confirmation");
            JsonObject arguments = new JsonObject();
            arguments.addProperty("prompt", content);
            call.add("arguments", arguments);
            call.addProperty("quotedCredits", content.length());
            call.addProperty("cardNumber", calls.size() + 1);
            calls.add(call);
        }
        touch(conversation);
        JsonObject task = new JsonObject();
        task.addProperty("id", taskId);
        task.addProperty("kind", "chat");
        task.addProperty("status", "succeeded");
        task.addProperty("resultText", reply);
        tasks.put(taskId, task);
        return task;
    }

    private static JsonObject message(String role, String content, String taskId) {
        JsonObject message = new JsonObject();
        message.addProperty("id", "msg_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        message.addProperty("role", role);
        message.addProperty("content", content);
        message.addProperty("taskId", taskId);
        message.addProperty("createdAtMillis", System.currentTimeMillis());
        message.add("assets", new JsonArray());
        message.addProperty("taskStatus", "succeeded");
        return message;
    }

    private static void touch(JsonObject conversation) {
        conversation.addProperty("updatedAtMillis", System.currentTimeMillis());
    }

    /** A completed relay job whose response is an OpenAI-style completion replying to the prompt. */
    private static JsonObject relayJob(String prompt) {
        String reply = replyTo(prompt);
        JsonObject messageJson = new JsonObject();
        messageJson.addProperty("role", "assistant");
        messageJson.addProperty("content", reply);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", messageJson);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject response = new JsonObject();
        response.addProperty("object", "chat.completion");
        response.add("choices", choices);
        JsonObject usage = new JsonObject();
        usage.addProperty("inputTokens", prompt.length());
        usage.addProperty("outputTokens", reply.length());
        usage.addProperty("cachedTokens", 0);
        usage.addProperty("reasoningTokens", 0);
        JsonObject job = new JsonObject();
        job.addProperty("status", "completed");
        job.addProperty("message", "completed");
        job.add("response", response);
        job.add("usage", usage);
        job.addProperty("reservedCredits", 0.0);
        job.addProperty("chargedCredits", 0.0);
        job.addProperty("refundedCredits", 0.0);
        job.addProperty("balanceCredits", 0.0);
        return job;
    }

    /** The text of the last user message of a compiled chat body (messages, input or contents). */
    private static String lastUserText(JsonElement requestBody) {
        if (requestBody == null || requestBody.isJsonNull()) return "";
        JsonObject body = requestBody.isJsonObject() ? requestBody.getAsJsonObject()
                : com.google.gson.JsonParser.parseString(requestBody.getAsString()).getAsJsonObject();
        String found = "";
        for (String key : new String[] {"messages", "input", "contents"}) {
            JsonElement list = body.get(key);
            if (list == null || !list.isJsonArray()) continue;
            for (JsonElement item : list.getAsJsonArray()) {
                if (!item.isJsonObject()) continue;
                JsonObject m = item.getAsJsonObject();
                if (!"user".equals(Http.str(m, "role"))) continue;
                found = textOf(m.has("content") ? m.get("content") : m.get("parts"));
            }
        }
        return found;
    }

    private static String textOf(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder out = new StringBuilder();
        if (content.isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray()) {
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) {
                    out.append(part.getAsJsonObject().get("text").getAsString());
                }
            }
        }
        return out.toString();
    }
}
