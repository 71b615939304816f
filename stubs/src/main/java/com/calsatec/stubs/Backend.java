// A stand-in for the app's own backend ("BE"), not the real service: accounts, sessions, e-mail codes,
// invitations, remote content, releases and the model catalogue, all kept in memory and set up by code.
package com.calsatec.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Backend {
    /** The app id the app asks content for (RemoteContentRepository sends appId=com.calsatec). */
    public static final String APP_ID = "com.calsatec";

    /** One item of the content bundle; the fields are those of the app's RemoteContentItem. */
    public static final class ContentItem {
        public String id;
        public String type = "announcement";
        public String title = "";
        public String body = "";
        public String version = "";
        public String displayPolicy = "ONCE";
        public int priority = 0;
        public boolean enabled = true;
        public boolean forceDisplay = false;
        public int maximumVersionCode = 0;
        public String imageUrl = "";
        public long updatedAt = System.currentTimeMillis();

        public ContentItem(String id, String type, String title, String body) {
            this.id = id;
            this.type = type;
            this.title = title;
            this.body = body;
        }
    }

    /** The latest release of an app; the fields are those of the app's RemoteRelease. */
    public static final class Release {
        public String appId = APP_ID;
        public int versionCode;
        public String versionName = "";
        public String changelog = "";
        public String apkUrl = "";
        public String sha256 = "";
        public boolean mandatory = false;
        public int minimumSupportedVersion = 0;
        public long publishedAt = System.currentTimeMillis();

        public Release(int versionCode, String versionName, String apkUrl) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
        }
    }

    private static final class Account {
        final String id;
        final String email;
        String displayName;
        String salt;
        String passwordHash;
        double credits;
        final String inviteCode;
        final String invitedBy;
        final long createdAt = System.currentTimeMillis();

        Account(String id, String email, String displayName, String password, double credits, String inviteCode,
                String invitedBy) {
            this.id = id;
            this.email = email;
            this.displayName = displayName;
            this.credits = credits;
            this.inviteCode = inviteCode;
            this.invitedBy = invitedBy;
            setPassword(password);
        }

        void setPassword(String password) {
            salt = Http.token("");
            passwordHash = Http.sha256Hex(salt + ":" + password);
        }

        boolean checkPassword(String password) {
            return passwordHash.equals(Http.sha256Hex(salt + ":" + password));
        }
    }

    private record AccessToken(String accountId, String refreshToken, long expiresAt) {}

    private record RefreshToken(String accountId, long expiresAt) {}

    private record EmailCode(String code, String purpose, long expiresAt) {}

    private record Invitation(String inviterId, long expiresAt) {}

    private static final long REFRESH_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    private static final long EMAIL_CODE_LIFETIME_MS = 10L * 60 * 1000;
    private static final long INVITATION_LIFETIME_MS = 7L * 24 * 3600 * 1000;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>(); // by lower-case e-mail
    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, RefreshToken> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, EmailCode> emailCodes = new ConcurrentHashMap<>(); // by lower-case e-mail
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private final Map<String, List<ContentItem>> content = new ConcurrentHashMap<>();
    private final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final List<JsonObject> models = new CopyOnWriteArrayList<>(ModelCatalogue.defaults());

    private volatile long accessTokenLifetimeSeconds = 3600;
    private volatile boolean emailVerificationEnabled = true;
    private volatile double initialCredits = 0;
    private volatile String billingDisplayMode = "credits";

    public Backend() {
        content.put(APP_ID, new CopyOnWriteArrayList<>());
        // Each area of the backend registers here, one line each.
        areas.add(new VisionRelayArea(this));
        areas.add(new VideoArea(this));
        areas.add(new ChatArea(this));
        areas.add(new AccountArea(this));
        areas.add(new StoryboardChatArea(this));
        areas.add(new AssetArea(this));
        areas.add(new AudioArea(this));
        areas.add(new ImageTaskArea(this));
        areas.add(new DramaSpeechArea(this));
        areas.add(new MotionArea(this));
    }

    // ---- set-up from code (tests, main) ----

    /** Lifetime of new access tokens, sent as expiresIn; a short one lets a test reach a 401 and a refresh. */
    public void setAccessTokenLifetimeSeconds(long seconds) {
        accessTokenLifetimeSeconds = seconds;
    }

    /** Makes every access token issued so far expired: the next Bearer call gets a 401. */
    public void expireAccessTokens() {
        accessTokens.replaceAll((token, access) -> new AccessToken(access.accountId(), access.refreshToken(), 0));
    }

    /** Whether GET /api/v1/auth/email/status says enabled, and register asks for the e-mail code. */
    public void setEmailVerificationEnabled(boolean enabled) {
        emailVerificationEnabled = enabled;
    }

    public void setInitialCredits(double credits) {
        initialCredits = credits;
    }

    /** billing.billingDisplayMode of /api/v1/models ("credits" or "cny"). */
    public void setBillingDisplayMode(String mode) {
        billingDisplayMode = mode;
    }

    /** Creates an account directly, without an e-mail code. */
    public synchronized void createAccount(String email, String password, String displayName) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) throw new IllegalStateException("account exists: " + email);
        accounts.put(key, newAccount(email.trim(), password, displayName, ""));
    }

    /** The last e-mail code sent to this address, or null; like a dev mail catcher. */
    public String lastEmailCode(String email) {
        EmailCode code = emailCodes.get(email.trim().toLowerCase(Locale.ROOT));
        return code == null ? null : code.code();
    }

    /** A new invitation token of the account with this e-mail, for POST /api/v1/referrals/resolve. */
    public String createInvitation(String inviterEmail) {
        Account inviter = accounts.get(inviterEmail.trim().toLowerCase(Locale.ROOT));
        if (inviter == null) throw new IllegalStateException("no account " + inviterEmail);
        String token = Http.token("inv_");
        invitations.put(token, new Invitation(inviter.id, System.currentTimeMillis() + INVITATION_LIFETIME_MS));
        return token;
    }

    /** The live list of content items of an app (announcements, "config" items); add or remove freely. */
    public List<ContentItem> content(String appId) {
        return content.computeIfAbsent(appId, id -> new CopyOnWriteArrayList<>());
    }

    /** Adds an announcement for the app (com.calsatec) and returns it. */
    public ContentItem addAnnouncement(String id, String title, String body) {
        ContentItem item = new ContentItem(id, "announcement", title, body);
        content(APP_ID).add(item);
        return item;
    }

    /** The latest release of release.appId; GET …/releases/latest offers it to clients with a lower versionCode. */
    public void setLatestRelease(Release release) {
        releases.put(release.appId, release);
    }

    public void clearReleases() {
        releases.clear();
    }

    /** The live model catalogue (rows as /api/v1/models sends them); see ModelCatalogue.model(). */
    public List<JsonObject> models() {
        return models;
    }

    // ---- HTTP ----

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        switch (path) {
            case "/health" -> { Http.requireMethod(ex, "GET"); health(ex); }
            case "/api/v1/app/auth/login" -> { Http.requireMethod(ex, "POST"); login(ex); }
            case "/api/v1/app/auth/register" -> { Http.requireMethod(ex, "POST"); register(ex); }
            case "/api/v1/app/auth/refresh" -> { Http.requireMethod(ex, "POST"); refresh(ex); }
            case "/api/v1/app/auth/logout" -> { Http.requireMethod(ex, "POST"); logout(ex); }
            case "/api/v1/auth/email/status" -> { Http.requireMethod(ex, "GET"); emailStatus(ex); }
            case "/api/v1/auth/email/send-code" -> { Http.requireMethod(ex, "POST"); sendCode(ex); }
            case "/api/v1/auth/password/reset" -> { Http.requireMethod(ex, "POST"); resetPassword(ex); }
            case "/api/v1/referrals/resolve" -> { Http.requireMethod(ex, "POST"); resolveInvitation(ex); }
            case "/api/v1/content/latest" -> { Http.requireMethod(ex, "GET"); contentLatest(ex); }
            case "/api/v1/models" -> { Http.requireMethod(ex, "GET"); modelList(ex); }
            case "/api/v1/me" -> { Http.requireMethod(ex, "GET"); me(ex); }
            default -> {
                String[] parts = path.split("/");
                // /api/v1/apps/{appId}/releases/latest
                if (parts.length == 7 && path.startsWith("/api/v1/apps/") && parts[5].equals("releases")
                        && parts[6].equals("latest")) {
                    Http.requireMethod(ex, "GET");
                    latestRelease(ex, parts[4]);
                } else if (path.startsWith("/api/v1/licenses/")) {
                    LicenseRefusal.handle(ex);
                } else if (routeToAreas(ex, path)) {
                    return;
                } else {
                    throw Http.fail(404, "not_found", "no such endpoint in the backend stand-in: " + path);
                }
            }
        }
    }

    private void health(HttpExchange ex) throws IOException {
        // AppAccountApi.checkConnection compares optString("status") with a blank literal, so no
        // "status" member is sent: its absence reads as "".
        JsonObject body = new JsonObject();
        body.addProperty("service", "backend stand-in");
        body.addProperty("time", System.currentTimeMillis());
        Http.send(ex, 200, body);
    }

    private void login(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        Account account = accounts.get(Http.str(req, "email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.checkPassword(Http.str(req, "password"))) {
            throw Http.fail(401, "invalid_credentials", "邮箱或密码错误");
        }
        Http.send(ex, 200, issueSession(account));
    }

    private void register(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        String email = Http.str(req, "email").trim();
        String password = Http.str(req, "password");
        String displayName = Http.str(req, "display_name").trim();
        String inviteCode = Http.str(req, "invite_code").trim();
        String inviteToken = Http.str(req, "invite_token").trim();
        if (!email.contains("@")) throw Http.fail(400, "invalid_email", "请填写正确的邮箱");
        if (password.length() < 8) throw Http.fail(400, "weak_password", "密码至少 8 位");
        if (displayName.isEmpty()) throw Http.fail(400, "invalid_display_name", "请填写昵称");
        Account account;
        synchronized (this) {
            String key = email.toLowerCase(Locale.ROOT);
            if (accounts.containsKey(key)) throw Http.fail(409, "email_taken", "该邮箱已注册");
            if (emailVerificationEnabled) consumeCode(email, "register", Http.str(req, "verification_code"));
            String invitedBy = "";
            if (!inviteToken.isEmpty()) {
                Invitation invitation = invitations.get(inviteToken);
                if (invitation == null || invitation.expiresAt() < System.currentTimeMillis()) {
                    throw Http.fail(400, "invalid_invitation", "邀请链接无效或已过期");
                }
                invitedBy = invitation.inviterId();
            } else if (!inviteCode.isEmpty()) {
                invitedBy = accounts.values().stream().filter(a -> a.inviteCode.equalsIgnoreCase(inviteCode))
                        .map(a -> a.id).findFirst()
                        .orElseThrow(() -> Http.fail(400, "invalid_invite_code", "邀请码无效"));
            }
            account = newAccount(email, password, displayName, invitedBy);
            accounts.put(key, account);
        }
        Http.send(ex, 200, issueSession(account));
    }

    private void refresh(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        // Rotation: the refresh token is used up; a second use of it is refused.
        RefreshToken old = refreshTokens.remove(Http.str(req, "refresh_token"));
        Account account = old == null ? null : accountById(old.accountId());
        if (old == null || old.expiresAt() < System.currentTimeMillis() || account == null) {
            throw Http.fail(401, "invalid_refresh_token", "登录已过期，请重新登录");
        }
        Http.send(ex, 200, issueSession(account));
    }

    private void logout(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        String refreshToken = Http.str(req, "refresh_token");
        refreshTokens.remove(refreshToken);
        accessTokens.values().removeIf(access -> access.refreshToken().equals(refreshToken));
        Http.sendEmpty(ex, 204);
    }

    private void emailStatus(HttpExchange ex) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("enabled", emailVerificationEnabled);
        Http.send(ex, 200, body);
    }

    private void sendCode(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        String email = Http.str(req, "email").trim();
        String purpose = Http.str(req, "purpose");
        if (!email.contains("@")) throw Http.fail(400, "invalid_email", "请填写正确的邮箱");
        boolean exists = accounts.containsKey(email.toLowerCase(Locale.ROOT));
        switch (purpose) {
            case "register" -> { if (exists) throw Http.fail(409, "email_taken", "该邮箱已注册"); }
            case "reset" -> { if (!exists) throw Http.fail(404, "account_not_found", "该邮箱未注册"); }
            default -> throw Http.fail(400, "invalid_purpose", "purpose must be register or reset");
        }
        String code = String.format("%06d", Http.RANDOM.nextInt(1_000_000));
        emailCodes.put(email.toLowerCase(Locale.ROOT),
                new EmailCode(code, purpose, System.currentTimeMillis() + EMAIL_CODE_LIFETIME_MS));
        System.out.println("[mail] to=" + email + " purpose=" + purpose + " code=" + code);
        JsonObject body = new JsonObject();
        body.addProperty("message", "验证码已发送至 " + email + "，10 分钟内有效");
        Http.send(ex, 200, body);
    }

    private void resetPassword(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        String email = Http.str(req, "email").trim();
        String newPassword = Http.str(req, "new_password");
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null) throw Http.fail(404, "account_not_found", "该邮箱未注册");
        if (newPassword.length() < 8) throw Http.fail(400, "weak_password", "密码至少 8 位");
        synchronized (this) {
            consumeCode(email, "reset", Http.str(req, "verification_code"));
            account.setPassword(newPassword);
        }
        // A new password ends every session of the account.
        refreshTokens.values().removeIf(r -> r.accountId().equals(account.id));
        accessTokens.values().removeIf(a -> a.accountId().equals(account.id));
        JsonObject body = new JsonObject();
        body.addProperty("message", "密码已重置");
        Http.send(ex, 200, body);
    }

    private void resolveInvitation(HttpExchange ex) throws IOException {
        JsonObject req = Http.readJson(ex);
        Invitation invitation = invitations.get(Http.str(req, "token"));
        Account inviter = invitation == null ? null : accountById(invitation.inviterId());
        if (inviter == null || invitation.expiresAt() < System.currentTimeMillis()) {
            throw Http.fail(404, "invalid_invitation", "邀请链接无效或已过期");
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", inviter.inviteCode);
        body.addProperty("inviterName", inviter.displayName);
        body.addProperty("expiresAt", invitation.expiresAt());
        Http.send(ex, 200, body);
    }

    private void me(HttpExchange ex) throws IOException {
        Account account = authorized(ex);
        JsonObject body = userJson(account);
        body.addProperty("inviteCode", account.inviteCode);
        body.addProperty("createdAt", account.createdAt);
        if (avatarUrls.containsKey(account.id)) body.addProperty("avatarUrl", avatarUrls.get(account.id));
        Http.send(ex, 200, body);
    }

    private void contentLatest(HttpExchange ex) throws IOException {
        String appId = Http.query(ex).getOrDefault("appId", "");
        if (appId.isBlank()) throw Http.fail(400, "missing_app_id", "appId is required");
        List<ContentItem> items = content.get(appId);
        if (items == null) throw Http.fail(404, "unknown_app", "no content for app " + appId);
        List<ContentItem> snapshot = new ArrayList<>(items);
        JsonElement itemsJson = Http.GSON.toJsonTree(snapshot);
        String revision = Http.sha256Hex(itemsJson.toString()).substring(0, 16);
        String etag = "\"" + revision + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            Http.sendEmpty(ex, 304);
            return;
        }
        JsonObject bundle = new JsonObject();
        bundle.addProperty("schemaVersion", 1);
        bundle.addProperty("appId", appId);
        bundle.addProperty("revision", revision);
        bundle.addProperty("updatedAt", snapshot.stream().mapToLong(i -> i.updatedAt).max().orElse(0));
        bundle.add("items", itemsJson);
        Http.send(ex, 200, bundle);
    }

    private void latestRelease(HttpExchange ex, String appId) throws IOException {
        int versionCode;
        try {
            versionCode = Integer.parseInt(Http.query(ex).getOrDefault("versionCode", ""));
        } catch (NumberFormatException e) {
            throw Http.fail(400, "invalid_version_code", "versionCode must be an integer");
        }
        Release release = releases.get(appId);
        if (release == null || release.versionCode <= versionCode) {
            Http.sendEmpty(ex, 204);
            return;
        }
        Http.send(ex, 200, Http.GSON.toJsonTree(release));
    }

    private void modelList(HttpExchange ex) throws IOException {
        String kind = Http.query(ex).getOrDefault("kind", "");
        if (!List.of("chat", "image", "video", "audio").contains(kind)) {
            throw Http.fail(400, "invalid_kind", "kind must be chat, image, video or audio");
        }
        JsonArray items = new JsonArray();
        models.stream().filter(m -> kind.equals(Http.str(m, "kind"))).forEach(m -> items.add(m.deepCopy()));
        JsonObject billing = new JsonObject();
        billing.addProperty("billingDisplayMode", billingDisplayMode);
        JsonObject body = new JsonObject();
        body.add("billing", billing);
        body.add("items", items);
        Http.send(ex, 200, body);
    }

    // ---- helpers ----

    private Account newAccount(String email, String password, String displayName, String invitedBy) {
        String inviteCode = Http.token("").replaceAll("[^A-Za-z0-9]", "").substring(0, 8).toUpperCase(Locale.ROOT);
        return new Account(Http.token("u_"), email, displayName, password, initialCredits, inviteCode, invitedBy);
    }

    private Account accountById(String id) {
        return accounts.values().stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
    }

    private void consumeCode(String email, String purpose, String code) {
        String key = email.toLowerCase(Locale.ROOT);
        EmailCode expected = emailCodes.get(key);
        if (expected == null || !expected.purpose().equals(purpose) || !expected.code().equals(code.trim())
                || expected.expiresAt() < System.currentTimeMillis()) {
            throw Http.fail(400, "invalid_verification_code", "验证码错误或已过期");
        }
        emailCodes.remove(key);
    }

    /** The endpoints of one area of the backend (chat, tasks, assets ...), kept in a class of its own. */
    public interface Area {
        /** Answers the request and returns true when the path is this area's, else returns false. */
        boolean handle(HttpExchange ex, String path) throws IOException;
    }

    private final List<Area> areas = new CopyOnWriteArrayList<>();

    /** The registered area of this class, for set-up from tests. */
    /** The registered area of that class (areas that hand work to one another find it here). */
    public <T extends Area> T area(Class<T> type) {
        return areas.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    private boolean routeToAreas(HttpExchange ex, String path) throws IOException {
        for (Area area : areas) {
            if (area.handle(ex, path)) return true;
        }
        return false;
    }

    /** The id of the account whose valid Bearer token the request carries, else a 401. */
    public String accountId(HttpExchange ex) {
        return authorized(ex).id;
    }

    /** The account's credits; an area that bills work changes them through here. */
    public synchronized double credits(String accountId) {
        return accountById(accountId).credits;
    }

    public synchronized void addCredits(String accountId, double delta) {
        accountById(accountId).credits += delta;
    }

    // ---- profile, password, avatar and referrals of an account (AccountArea) ----

    private final Map<String, String> avatarUrls = new ConcurrentHashMap<>();

    /** The account as GET /api/v1/me sends it. */
    public synchronized JsonObject profile(String accountId) {
        Account account = accountById(accountId);
        JsonObject body = userJson(account);
        body.addProperty("inviteCode", account.inviteCode);
        body.addProperty("createdAt", account.createdAt);
        if (avatarUrls.containsKey(accountId)) body.addProperty("avatarUrl", avatarUrls.get(accountId));
        return body;
    }

    public synchronized void setDisplayName(String accountId, String displayName) {
        accountById(accountId).displayName = displayName;
    }

    /** Sets a new password when the current one matches; false when it does not. */
    public synchronized boolean changePassword(String accountId, String current, String next) {
        Account account = accountById(accountId);
        if (!account.checkPassword(current)) return false;
        account.setPassword(next);
        return true;
    }

    public void setAvatarUrl(String accountId, String url) {
        avatarUrls.put(accountId, url);
    }

    /** Name and sign-up time of the accounts that registered with this account's invitation. */
    public synchronized List<JsonObject> invitees(String accountId) {
        List<JsonObject> out = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!a.invitedBy.equals(accountId)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("name", a.displayName);
            row.addProperty("createdAtMillis", a.createdAt);
            out.add(row);
        }
        return out;
    }

    public String billingDisplayMode() {
        return billingDisplayMode;
    }

    /** The id of the account whose valid access token is given (sent in a body as licenseReceipt), else a 401. */
    public String accountIdOfToken(String accessToken) {
        AccessToken access = accessTokens.get(accessToken);
        if (access == null || access.expiresAt() <= System.currentTimeMillis() || accountById(access.accountId()) == null) {
            throw Http.fail(401, "invalid_access_token", "登录已过期，请重新登录");
        }
        return access.accountId();
    }

    /** The account of a valid, unexpired Bearer access token, else a 401. */
    private Account authorized(HttpExchange ex) {
        AccessToken access = accessTokens.get(Http.bearer(ex));
        Account account = access == null ? null : accountById(access.accountId());
        if (account == null || access.expiresAt() <= System.currentTimeMillis()) {
            throw Http.fail(401, "invalid_access_token", "登录已过期，请重新登录");
        }
        return account;
    }

    private JsonObject issueSession(Account account) {
        long now = System.currentTimeMillis();
        String refreshToken = Http.token("rt_");
        String accessToken = Http.token("at_");
        long lifetime = accessTokenLifetimeSeconds;
        refreshTokens.put(refreshToken, new RefreshToken(account.id, now + REFRESH_LIFETIME_MS));
        accessTokens.put(accessToken, new AccessToken(account.id, refreshToken, now + lifetime * 1000));
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", accessToken);
        body.addProperty("refreshToken", refreshToken);
        body.addProperty("tokenType", "Bearer");
        body.addProperty("expiresIn", lifetime);
        body.add("user", userJson(account));
        return body;
    }

    private static JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("displayName", account.displayName);
        user.addProperty("credits", account.credits);
        return user;
    }
}
