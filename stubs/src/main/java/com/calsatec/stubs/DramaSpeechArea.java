// Part of the backend stand-in (not a real provider): an OpenAI-style speech upstream for the
// short-drama dubbing of a custom audio API config pointed at <backend>/drama-speech/v1.
// POST audio/speech answers a WAV tone whose length follows the text ("input") and whose pitch
// follows the voice; a key must start with "sk-". Other paths under the prefix are 404.
package com.calsatec.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

final class DramaSpeechArea implements Backend.Area {
    static final String PREFIX = "/drama-speech/v1";

    DramaSpeechArea(Backend backend) {
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith(PREFIX + "/")) return false;
        if (!path.equals(PREFIX + "/audio/speech") || !"POST".equals(ex.getRequestMethod())) {
            Http.sendText(ex, 404, "{\"error\":{\"message\":\"not found\"}}");
            return true;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer sk-")) {
            Http.sendText(ex, 401, "{\"error\":{\"message\":\"invalid api key\"}}");
            return true;
        }
        JsonObject body = Http.readJson(ex);
        String text = Http.str(body, "input");
        if (text.isBlank()) {
            Http.sendText(ex, 400, "{\"error\":{\"message\":\"input is required\"}}");
            return true;
        }
        float speed = body.has("speed") ? body.get("speed").getAsFloat() : 1f;
        AssetArea.sendBytes(ex, "audio/wav", AudioArea.wav(text, Http.str(body, "voice"), speed));
        return true;
    }
}
