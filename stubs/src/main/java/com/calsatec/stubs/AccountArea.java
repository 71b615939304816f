// A stand-in for the account and billing area of the app's backend, not the real service: profile,
// password and avatar, the credit ledger, recharge orders (never paid: no payment provider stands
// behind them), redeem codes the stand-in issued, and the referral page. All kept in memory.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccountArea implements Backend.Area {
    /** Amounts offered for recharge, in yuan; the 100 yuan plan carries a 10 yuan bonus. */
    private static final int[] AMOUNTS_YUAN = {10, 50, 100};
    /** Credits per yuan of a recharge. */
    private static final int CREDITS_PER_YUAN = 10;

    private record Avatar(String contentType, byte[] bytes) {}

    private final Backend backend;
    private final Map<String, List<JsonObject>> ledgers = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> orders = new ConcurrentHashMap<>();
    private final Map<String, Double> redeemCodes = new ConcurrentHashMap<>();
    private final Map<String, Avatar> avatars = new ConcurrentHashMap<>();

    public AccountArea(Backend backend) {
        this.backend = backend;
    }

    /** Issues a one-time redeem code worth the given credits (a set-up step, like an operator's tool). */
    public String issueRedeemCode(double credits) {
        String code = Http.token("").replaceAll("[^A-Za-z0-9]", "").substring(0, 12).toUpperCase(Locale.ROOT);
        redeemCodes.put(code, credits);
        return code;
    }

    @Override
    public boolean handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        switch (path) {
            case "/api/v1/account/profile" -> { Http.requireMethod(ex, "PUT"); profile(ex); }
            case "/api/v1/account/password" -> { Http.requireMethod(ex, "POST"); password(ex); }
            case "/api/v1/account/avatar" -> { Http.requireMethod(ex, "POST"); uploadAvatar(ex); }
            case "/api/v1/credits/ledger" -> { Http.requireMethod(ex, "GET"); Http.send(ex, 200, wallet(backend.accountId(ex))); }
            case "/api/v1/credits/recharge/config" -> { Http.requireMethod(ex, "GET"); rechargeConfig(ex); }
            case "/api/v1/credits/redeem" -> { Http.requireMethod(ex, "POST"); redeem(ex); }
            case "/api/v1/recharge/orders" -> { if (method.equals("POST")) createOrder(ex); else { Http.requireMethod(ex, "GET"); listOrders(ex); } }
            case "/api/v1/wallet/recharge-orders" -> { Http.requireMethod(ex, "GET"); listOrders(ex); }
            case "/api/v1/referrals" -> { Http.requireMethod(ex, "GET"); referrals(ex); }
            default -> {
                if (!path.startsWith("/api/v1/account/avatar/")) return false;
                Http.requireMethod(ex, "GET");
                avatarContent(ex, path.substring("/api/v1/account/avatar/".length()));
            }
        }
        return true;
    }

    private void profile(HttpExchange ex) throws IOException {
        String accountId = backend.accountId(ex);
        String name = Http.str(Http.readJson(ex), "display_name").trim();
        if (name.isEmpty() || name.length() > 32) throw Http.fail(400, "invalid_display_name", "昵称需为1到32个字符");
        backend.setDisplayName(accountId, name);
        Http.send(ex, 200, backend.profile(accountId));
    }

    private void password(HttpExchange ex) throws IOException {
        String accountId = backend.accountId(ex);
        JsonObject req = Http.readJson(ex);
        String next = Http.str(req, "new_password");
        if (next.length() < 8) throw Http.fail(400, "weak_password", "密码至少 8 位");
        if (!backend.changePassword(accountId, Http.str(req, "current_password"), next)) {
            throw Http.fail(400, "invalid_password", "当前密码错误");
        }
        JsonObject body = new JsonObject();
        body.addProperty("message", "密码已更新");
        Http.send(ex, 200, body);
    }

    /** Multipart upload: the part named "file" becomes the avatar, served back under avatarUrl. */
    private void uploadAvatar(HttpExchange ex) throws IOException {
        String accountId = backend.accountId(ex);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !boundary.find()) {
            throw Http.fail(400, "invalid_upload", "需要 multipart/form-data");
        }
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the split unchanged.
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Avatar avatar = null;
        for (String part : raw.split(Pattern.quote("--" + boundary.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) continue;
            Matcher partType = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(part.substring(0, headerEnd));
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            avatar = new Avatar(partType.find() ? partType.group(1).trim() : "application/octet-stream",
                    content.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (avatar == null || avatar.bytes().length == 0) throw Http.fail(400, "missing_file", "未收到头像文件");
        if (!avatar.contentType().startsWith("image/")) throw Http.fail(400, "invalid_image", "请选择常见图片格式");
        avatars.put(accountId, avatar);
        backend.setAvatarUrl(accountId, "/api/v1/account/avatar/" + accountId + "?v=" + System.currentTimeMillis());
        Http.send(ex, 200, backend.profile(accountId));
    }

    private void avatarContent(HttpExchange ex, String accountId) throws IOException {
        Avatar avatar = avatars.get(accountId);
        if (avatar == null) throw Http.fail(404, "not_found", "没有头像");
        ex.getResponseHeaders().set("Content-Type", avatar.contentType());
        ex.sendResponseHeaders(200, avatar.bytes().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(avatar.bytes());
        }
    }

    /** Balance, totals and the latest 50 entries, as GET /api/v1/credits/ledger and redeem send them. */
    private JsonObject wallet(String accountId) {
        List<JsonObject> entries = ledger(accountId);
        double recharged = 0, spent = 0;
        for (JsonObject e : entries) {
            double amount = e.get("amount").getAsDouble();
            if (amount > 0) recharged += amount; else spent -= amount;
        }
        JsonObject billing = new JsonObject();
        billing.addProperty("billingDisplayMode", backend.billingDisplayMode());
        JsonObject body = new JsonObject();
        body.add("billing", billing);
        body.addProperty("accountNo", accountId);
        body.addProperty("balance", backend.credits(accountId));
        body.addProperty("totalRecharged", recharged);
        body.addProperty("totalSpent", spent);
        body.add("prices", new JsonArray());
        body.add("imagePrices", new JsonArray());
        JsonArray items = new JsonArray();
        for (int i = entries.size() - 1; i >= 0 && items.size() < 50; i--) items.add(entries.get(i));
        body.add("items", items);
        return body;
    }

    private List<JsonObject> ledger(String accountId) {
        return ledgers.computeIfAbsent(accountId, id -> new CopyOnWriteArrayList<>());
    }

    private void rechargeConfig(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("enabled", true);
        JsonArray amounts = new JsonArray();
        JsonArray plans = new JsonArray();
        for (int yuan : AMOUNTS_YUAN) {
            amounts.add(yuan);
            JsonObject plan = new JsonObject();
            plan.addProperty("amountCents", yuan * 100);
            plan.addProperty("bonusAmountCents", yuan >= 100 ? yuan * 10 : 0);
            plans.add(plan);
        }
        body.add("amountsYuan", amounts);
        body.add("plans", plans);
        JsonArray methods = new JsonArray();
        for (String[] m : new String[][] {{"alipay", "支付宝"}, {"wxpay", "微信支付"}}) {
            JsonObject row = new JsonObject();
            row.addProperty("payType", m[0]);
            row.addProperty("name", m[1]);
            methods.add(row);
        }
        body.add("epayMethods", methods);
        Http.send(ex, 200, body);
    }

    /** An order for plan "alipay-<fen>"; it stays pending, since no payment provider confirms it. */
    private void createOrder(HttpExchange ex) throws IOException {
        String accountId = backend.accountId(ex);
        JsonObject req = Http.readJson(ex);
        Matcher plan = Pattern.compile("alipay-(\\d{3,6})").matcher(Http.str(req, "plan_id"));
        if (!plan.matches()) throw Http.fail(400, "invalid_plan", "充值套餐无效");
        int cents = Integer.parseInt(plan.group(1));
        String payType = Http.str(req, "epay_pay_type");
        if (!payType.equals("alipay") && !payType.equals("wxpay")) throw Http.fail(400, "invalid_pay_type", "支付方式无效");
        long now = System.currentTimeMillis();
        String id = Http.token("ro_").substring(0, 19);
        JsonObject order = new JsonObject();
        order.addProperty("id", id);
        order.addProperty("provider", Http.str(req, "provider"));
        order.addProperty("payType", payType);
        order.addProperty("amountCents", cents);
        order.addProperty("credits", cents / 100.0 * CREDITS_PER_YUAN);
        order.addProperty("status", "pending");
        order.addProperty("checkoutUrl", "https://" + ex.getRequestHeaders().getFirst("Host") + "/pay/" + id);
        order.addProperty("createdAt", Instant.ofEpochMilli(now).toString());
        order.addProperty("createdAtMillis", now);
        orders.computeIfAbsent(accountId, a -> new CopyOnWriteArrayList<>()).add(order);
        Http.send(ex, 200, order);
    }

    private void listOrders(HttpExchange ex) throws IOException {
        List<JsonObject> mine = orders.getOrDefault(backend.accountId(ex), List.of());
        JsonArray items = new JsonArray();
        for (int i = mine.size() - 1; i >= 0; i--) items.add(mine.get(i));
        JsonObject body = new JsonObject();
        body.add("items", items);
        Http.send(ex, 200, body);
    }

    /** The receipt in the body is the account's access token; a code works once. */
    private void redeem(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        String accountId = backend.accountIdOfToken(Http.str(req, "licenseReceipt"));
        String code = Http.str(req, "code").trim().toUpperCase(Locale.ROOT);
        Double credits = redeemCodes.remove(code);
        if (credits == null) throw Http.fail(400, "invalid_code", "兑换码无效或已使用");
        backend.addCredits(accountId, credits);
        long now = System.currentTimeMillis();
        JsonObject entry = new JsonObject();
        entry.addProperty("id", Http.token("le_").substring(0, 15));
        entry.addProperty("type", "redeem");
        entry.addProperty("reason", "兑换码 " + code);
        entry.addProperty("title", "兑换码兑换");
        entry.addProperty("amount", credits);
        entry.addProperty("balanceAfter", backend.credits(accountId));
        entry.addProperty("referenceType", "redeem_code");
        entry.addProperty("referenceId", code);
        entry.addProperty("createdAt", Instant.ofEpochMilli(now).toString());
        entry.addProperty("createdAtMillis", now);
        ledger(accountId).add(entry);
        Http.send(ex, 200, wallet(accountId));
    }

    /** The referral page: the account's invite code and the friends who registered with it (no rewards yet). */
    private void referrals(HttpExchange ex) throws IOException {
        String accountId = backend.accountId(ex);
        Map<String, String> query = Http.query(ex);
        int pageSize = Math.max(1, parse(query.get("pageSize"), 10));
        int invitedPage = Math.max(1, parse(query.get("invitedPage"), 1));
        List<JsonObject> invitees = backend.invitees(accountId);
        JsonArray invited = new JsonArray();
        for (int i = (invitedPage - 1) * pageSize; i < Math.min(invitees.size(), invitedPage * pageSize); i++) {
            JsonObject row = invitees.get(i);
            row.addProperty("hasPaid", false);
            row.addProperty("createdAt", Instant.ofEpochMilli(row.get("createdAtMillis").getAsLong()).toString());
            invited.add(row);
        }
        JsonObject settings = new JsonObject();
        settings.addProperty("enabled", true);
        settings.addProperty("firstOnly", true);
        settings.addProperty("delayDays", 7);
        settings.addProperty("rules", "");
        JsonObject body = new JsonObject();
        body.add("settings", settings);
        body.addProperty("code", backend.profile(accountId).get("inviteCode").getAsString());
        body.addProperty("paused", false);
        body.addProperty("debtCents", 0);
        body.addProperty("rate", "10");
        body.addProperty("invitedCount", invitees.size());
        body.addProperty("pendingCents", 0);
        body.add("summary", new JsonArray());
        body.add("rewards", new JsonArray());
        body.addProperty("total", 0);
        body.add("invited", invited);
        Http.send(ex, 200, body);
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
