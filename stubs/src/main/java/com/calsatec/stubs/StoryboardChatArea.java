// A stand-in for an upstream chat model as the short-drama storyboard analysis calls it
// (StoryboardAnalyzer: {baseUrl}/chat/completions or {baseUrl}/responses with the user's API key),
// served under /drama-chat/, and at the backend root for the account's server-managed chat model
// (its base URL is the backend root, with no API key). Not a model: it cuts the script in the prompt into one shot per
// non-blank line and answers in the JSON shape the app parses.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StoryboardChatArea implements Backend.Area {
    static final String PREFIX = "/drama-chat/";
    private static final Pattern TITLE = Pattern.compile("《([^》]+)》");

    StoryboardChatArea(Backend backend) {
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        boolean root = path.equals("/chat/completions") || path.equals("/responses");
        if (!root && !path.startsWith(PREFIX)) return false;
        String endpoint = root ? path.substring(1) : path.substring(PREFIX.length());
        if (!endpoint.equals("chat/completions") && !endpoint.equals("responses")) {
            Http.sendError(ex, 404, "not_found", "unknown endpoint");
            return true;
        }
        Http.requireMethod(ex, "POST");
        if (!root && Http.bearer(ex).isBlank()) {
            Http.sendError(ex, 401, "invalid_api_key", "missing API key");
            return true;
        }
        JsonObject body = Http.readJson(ex);
        String prompt = endpoint.equals("responses") ? Http.str(body, "input") : lastUserMessage(body);
        String storyboard = Http.GSON.toJson(analyse(prompt));
        JsonObject reply = new JsonObject();
        if (endpoint.equals("responses")) {
            reply.addProperty("output_text", storyboard);
        } else {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", storyboard);
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            reply.add("choices", choices);
        }
        Http.send(ex, 200, reply);
        return true;
    }

    private static String lastUserMessage(JsonObject body) {
        String content = "";
        JsonElement messages = body.get("messages");
        if (messages != null && messages.isJsonArray()) {
            for (JsonElement m : messages.getAsJsonArray()) {
                if (m.isJsonObject() && "user".equals(Http.str(m.getAsJsonObject(), "role"))) {
                    content = Http.str(m.getAsJsonObject(), "content");
                }
            }
        }
        return content;
    }

    /** The script is the prompt's text after "剧本内容：" and before the app's "输出协议" block. */
    static JsonObject analyse(String prompt) {
        String script = prompt;
        int start = script.indexOf("剧本内容：");
        if (start >= 0) script = script.substring(start + "剧本内容：".length());
        int end = script.indexOf("输出协议");
        if (end >= 0) script = script.substring(0, end);
        JsonObject root = new JsonObject();
        Matcher title = TITLE.matcher(script);
        root.addProperty("episode_title", title.find() ? title.group(1).trim() : "第1集");
        JsonArray shots = new JsonArray();
        for (String raw : script.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || TITLE.matcher(line).matches()) continue;
            int n = shots.size() + 1;
            JsonObject shot = new JsonObject();
            shot.addProperty("shot_number", n);
            shot.addProperty("title", "分镜" + n);
            int colon = line.indexOf('：');
            if (colon > 0 && colon <= 8) {
                shot.addProperty("dialogue", line);
                shot.addProperty("visual_prompt", line.substring(0, colon) + "说话的近景");
            } else {
                shot.addProperty("visual_prompt", line);
            }
            shot.addProperty("duration_seconds", Math.max(2, line.length() / 6));
            JsonArray cues = new JsonArray();
            shot.add("audio_cues", cues);
            shots.add(shot);
        }
        root.add("shots", shots);
        return root;
    }
}
