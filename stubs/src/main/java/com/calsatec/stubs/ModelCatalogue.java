// Part of the backend stand-in (not the real service): the small in-memory model catalogue behind
// GET /api/v1/models?kind=…, with rows in the shape UnifiedModelCatalog reads.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * Builds catalogue rows as Gson objects. model makes a row with empty capabilities and pricing
 * objects, which callers then fill in place. badges attaches performance figures to a row.
 * defaults assembles five rows: two chat, one image, one video and one audio. Their pricing is per
 * token, per use or per second.
 */
public final class ModelCatalogue {
    private ModelCatalogue() {}

    /**
     * A catalogue row: {id, kind, displayName, groupId, groupName, groupDescription, capabilities{}, pricing{}}.
     * Fill capabilities/pricing with getAsJsonObject("capabilities").addProperty(…) and so on.
     */
    public static JsonObject model(String id, String kind, String displayName) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("kind", kind);
        row.addProperty("displayName", displayName);
        row.addProperty("groupId", "stand-in-" + kind);
        row.addProperty("groupName", "本地替身");
        row.addProperty("groupDescription", "Models of the local backend stand-in");
        row.add("capabilities", new JsonObject());
        row.add("pricing", new JsonObject());
        return row;
    }

    /** Adds averageDurationMs and successRate (0..100) as performanceBadges. */
    public static JsonObject badges(JsonObject row, double averageDurationMs, double successRate) {
        JsonObject badges = new JsonObject();
        badges.addProperty("averageDurationMs", averageDurationMs);
        badges.addProperty("successRate", successRate);
        row.add("performanceBadges", badges);
        return row;
    }

    static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    static JsonArray ints(int... values) {
        JsonArray array = new JsonArray();
        for (int value : values) array.add(value);
        return array;
    }

    /** The catalogue a new Backend starts with: two chat models and one image, video and audio model. */
    static List<JsonObject> defaults() {
        JsonObject chat = badges(model("stub-chat", "chat", "Stub Chat"), 1200, 99.5);
        JsonObject c = chat.getAsJsonObject("capabilities");
        c.add("inputModes", strings("text", "image"));
        c.addProperty("supportsVision", true);
        c.add("reasoningLevels", strings("auto", "low", "medium", "high"));
        c.addProperty("maxOutputTokens", 8192);
        JsonObject p = chat.getAsJsonObject("pricing");
        p.addProperty("billingMode", "per_token");
        p.addProperty("creditsPer1mInput", 1.0);
        p.addProperty("creditsPer1mOutput", 4.0);
        p.addProperty("creditsPer1mCacheRead", 0.1);
        JsonArray tiers = new JsonArray();
        JsonObject small = new JsonObject();
        small.addProperty("upToTokens", 128000);
        small.addProperty("creditsPer1mInput", 1.0);
        small.addProperty("creditsPer1mOutput", 4.0);
        JsonObject large = new JsonObject();
        large.add("upToTokens", JsonNull.INSTANCE);
        large.addProperty("creditsPer1mInput", 2.0);
        large.addProperty("creditsPer1mOutput", 8.0);
        tiers.add(small);
        tiers.add(large);
        p.add("contextTiers", tiers);
        p.addProperty("minimumCredits", 0.01);

        JsonObject lite = model("stub-chat-lite", "chat", "Stub Chat Lite");
        lite.getAsJsonObject("capabilities").add("inputModes", strings("text"));
        lite.getAsJsonObject("capabilities").addProperty("maxOutputTokens", 4096);
        lite.getAsJsonObject("pricing").addProperty("billingMode", "per_token");
        lite.getAsJsonObject("pricing").addProperty("creditsPer1mInput", 0.2);
        lite.getAsJsonObject("pricing").addProperty("creditsPer1mOutput", 0.8);

        JsonObject image = badges(model("stub-image", "image", "Stub Image"), 4000, 98.0);
        c = image.getAsJsonObject("capabilities");
        c.add("aspectRatios", strings("1:1", "16:9", "9:16", "4:3", "3:4"));
        c.add("resolutions", strings("auto"));
        c.add("sizes", strings("1024x1024", "1536x1024", "1024x1536"));
        c.add("qualities", strings("auto", "medium", "high"));
        c.addProperty("supportsReferenceImages", true);
        p = image.getAsJsonObject("pricing");
        p.addProperty("billingMode", "per_use");
        p.addProperty("baseCredits", 2.0);
        JsonObject imageCredits = new JsonObject();
        imageCredits.addProperty("1024x1024", 2.0);
        imageCredits.addProperty("1536x1024", 3.0);
        imageCredits.addProperty("1024x1536", 3.0);
        p.add("resolutionCredits", imageCredits);

        JsonObject video = badges(model("stub-video", "video", "Stub Video"), 30000, 97.0);
        c = video.getAsJsonObject("capabilities");
        c.add("inputModes", strings("text", "image"));
        c.add("aspectRatios", strings("16:9", "9:16", "1:1"));
        c.add("resolutions", strings("720p", "1080p"));
        c.add("durationsSeconds", ints(5, 10));
        c.addProperty("supportsPromptOptimization", true);
        c.addProperty("supportsReferenceImages", true);
        c.addProperty("maxReferenceImages", 2); // a first and a last frame
        c.addProperty("supportsReferenceVideos", true);
        c.addProperty("maxReferenceVideos", 1);
        c.addProperty("supportsReferenceAudios", true);
        c.addProperty("maxReferenceAudios", 1);
        c.addProperty("maxPromptLength", 2000);
        p = video.getAsJsonObject("pricing");
        p.addProperty("billingMode", "per_second");
        p.addProperty("creditsPerSecond", 1.0);
        JsonObject videoCredits = new JsonObject();
        videoCredits.addProperty("720p", 1.0);
        videoCredits.addProperty("1080p", 2.0);
        p.add("resolutionCredits", videoCredits);

        JsonObject audio = model("stub-tts", "audio", "Stub Speech");
        audio.getAsJsonObject("capabilities").add("formats", strings("wav"));
        audio.getAsJsonObject("pricing").addProperty("billingMode", "per_use");
        audio.getAsJsonObject("pricing").addProperty("baseCredits", 0.5);

        return List.of(chat, lite, image, video, audio);
    }
}
