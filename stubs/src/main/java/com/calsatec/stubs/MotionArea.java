// Part of the backend stand-in (not the real service): the motion-relay area. The quote bills
// whole seconds of the reference video at a rate per ten seconds that grows with the resolution;
// a job (multipart) reserves that many credits, answers "processing" at its first two polls and
// "completed" at the third (charged), or "failed" (refunded) when the reference video is empty;
// cancel refunds. The result is an MP4 of one colour computed from the prompt, at the asked ratio
// and resolution, as long as the reference video.
package com.calsatec.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps motion jobs in an insertion-ordered map owned by this area and settles credits through the
 * shared backend, and handle is synchronized, so requests to this area run one at a time. The
 * quote and job creation both use billableSeconds and creditsPerTenSeconds: a 12300 ms clip is
 * (12300+999)/1000 = 13 seconds, and at 1080p that is 13 × 15 / 10 = 19.5 credits. The output and
 * status paths are reached only for an id already in the map. Output checks no receipt, while
 * polls and cancel must carry the job's own account.
 */
public final class MotionArea implements Backend.Area {
    static final class Job {
        final String id, accountId, prompt, ratio, resolution;
        final long durationMs;
        final double reserved;
        final int videoBytes;
        String status = "queued", billingStatus = "reserved";
        int polls;
        double charged, refunded;

        Job(String id, String accountId, String prompt, String ratio, String resolution, long durationMs, double reserved, int videoBytes) {
            this.id = id; this.accountId = accountId; this.prompt = prompt; this.ratio = ratio;
            this.resolution = resolution; this.durationMs = durationMs; this.reserved = reserved; this.videoBytes = videoBytes;
        }
    }

    private final Backend backend;
    private final Map<String, Job> jobs = new LinkedHashMap<>();

    MotionArea(Backend backend) {
        this.backend = backend;
    }

    static int billableSeconds(long durationMs) {
        return (int) Math.max(1, (durationMs + 999) / 1000);
    }

    /** 10 credits per ten seconds at 720p and below, 15 above. */
    static double creditsPerTenSeconds(int resolution) {
        return resolution > 720 ? 15 : 10;
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, String path) throws IOException {
        if (!path.startsWith("/api/v1/motion-relay/")) return false;
        String method = ex.getRequestMethod();
        String[] p = path.split("/"); // "", api, v1, motion-relay, …
        if (p.length == 5 && p[4].equals("quote") && method.equals("POST")) {
            JsonObject body = Http.readJson(ex);
            String accountId = backend.accountIdOfToken(Http.str(body, "licenseReceipt"));
            int resolution = body.has("resolution") ? body.get("resolution").getAsInt() : 720;
            long durationMs = body.has("sourceDurationMs") ? body.get("sourceDurationMs").getAsLong() : 0;
            JsonObject json = new JsonObject();
            json.addProperty("workflowKey", Http.str(body, "workflowKey"));
            json.addProperty("resolution", resolution);
            json.addProperty("sourceDurationMs", durationMs);
            json.addProperty("billableSeconds", billableSeconds(durationMs));
            json.addProperty("creditsPerTenSeconds", creditsPerTenSeconds(resolution));
            json.addProperty("requiredCredits", billableSeconds(durationMs) * creditsPerTenSeconds(resolution) / 10);
            json.addProperty("balanceCredits", backend.credits(accountId));
            Http.send(ex, 200, json);
            return true;
        }
        if (p.length == 5 && p[4].equals("jobs") && method.equals("POST")) {
            Map<String, byte[]> parts = parts(ex);
            String accountId = backend.accountIdOfToken(text(parts, "licenseReceipt"));
            String resolution = text(parts, "resolution");
            long durationMs = Long.parseLong(text(parts, "sourceDurationMs").isBlank() ? "0" : text(parts, "sourceDurationMs"));
            int shortSide = Integer.parseInt(resolution.toLowerCase().replace("p", "").trim().isEmpty() ? "720" : resolution.toLowerCase().replace("p", "").trim());
            double required = billableSeconds(durationMs) * creditsPerTenSeconds(shortSide) / 10;
            if (backend.credits(accountId) < required) throw Http.fail(402, "insufficient_credits", "积分不足");
            backend.addCredits(accountId, -required);
            byte[] video = parts.getOrDefault("referenceVideo", new byte[0]);
            Job job = new Job(Http.token("mj_"), accountId, text(parts, "prompt"), text(parts, "ratio"), resolution, durationMs, required, video.length);
            jobs.put(job.id, job);
            JsonObject json = billing(job);
            json.addProperty("jobId", job.id);
            Http.send(ex, 200, json);
            return true;
        }
        Job job = p.length >= 6 && p[4].equals("jobs") ? jobs.get(p[5]) : null;
        if (job == null) return false;
        if (p.length == 7 && p[6].equals("output")) {
            int[] size = VideoArea.size(job.ratio, job.resolution);
            byte[] bytes = VideoArea.Mp4.solid(size[0], size[1], billableSeconds(job.durationMs), job.prompt);
            ex.getResponseHeaders().set("Content-Type", "video/mp4");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
            return true;
        }
        // Polls and cancel carry the receipt in a header.
        String accountId = backend.accountIdOfToken(String.valueOf(ex.getRequestHeaders().getFirst("X-Huiyu-License")));
        if (!accountId.equals(job.accountId)) throw Http.fail(404, "job_not_found", "任务不存在");
        if (p.length == 7 && p[6].equals("cancel") && method.equals("POST")) {
            if (job.status.equals("queued") || job.status.equals("processing")) {
                job.status = "cancelled";
                refund(job);
            }
        } else if (p.length == 6 && method.equals("GET")) {
            job.polls++;
            if (job.status.equals("queued") || job.status.equals("processing") && job.polls < 3) {
                job.status = "processing";
            } else if (job.status.equals("processing") && job.videoBytes == 0) {
                job.status = "failed";
                refund(job);
            } else if (job.status.equals("processing")) {
                job.status = "completed";
                job.charged = job.reserved;
                job.billingStatus = "charged";
            }
        } else {
            return false;
        }
        JsonObject json = billing(job);
        json.addProperty("status", job.status);
        json.addProperty("progress", job.status.equals("completed") ? 1.0 : job.status.equals("processing") ? 0.5 : 0.0);
        json.addProperty("message", switch (job.status) {
            case "processing" -> "云端生成中";
            case "completed" -> "生成完成";
            case "cancelled" -> "任务已取消";
            default -> "排队中";
        });
        if (job.status.equals("completed")) json.addProperty("resultUrl", "/api/v1/motion-relay/jobs/" + job.id + "/output");
        if (job.status.equals("failed")) json.addProperty("error", "参考视频无法解析");
        Http.send(ex, 200, json);
        return true;
    }

    private void refund(Job job) {
        job.refunded = job.reserved;
        job.billingStatus = "refunded";
        backend.addCredits(job.accountId, job.reserved);
    }

    private JsonObject billing(Job job) {
        JsonObject json = new JsonObject();
        json.addProperty("reservedCredits", job.reserved);
        json.addProperty("chargedCredits", job.charged);
        json.addProperty("refundedCredits", job.refunded);
        json.addProperty("balanceCredits", backend.credits(job.accountId));
        json.addProperty("billingStatus", job.billingStatus);
        return json;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) throw Http.fail(400, "invalid_multipart", "multipart body required");
        String marker = "--" + type.substring(b + 9).replace("\"", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int start = 0;
        while ((start = text.indexOf(marker, start)) >= 0) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + marker, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return parts;
    }
}
