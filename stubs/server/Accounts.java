// Stand-in for the app's backend API server: device accounts (register, login, user info).
package server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Device accounts kept in memory. Register makes (or finds) the account of the caller's device (its
 * uuid) and gives it a new generated password; /user/email makes an e-mail account with the user's
 * password; login checks the password and issues a bearer token; misc-info answers from the token's
 * account.
 * An account is free until {@link #setVip} (a test's own call).
 */
public final class Accounts {

    public static final class Account {
        public final int id;
        public final String username;
        public final long createdAt;
        volatile byte[] passwordHash;
        volatile long vipUntil;
        volatile boolean email;

        Account(int id, String username) {
            this.id = id;
            this.username = username;
            this.createdAt = System.currentTimeMillis() / 1000;
        }

        public boolean isVip() {
            return vipUntil > System.currentTimeMillis() / 1000;
        }
    }

    private static final class Token {
        final Account account;
        final long exp;

        Token(Account account, long exp) {
            this.account = account;
            this.exp = exp;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger nextId = new AtomicInteger(100000);
    private static final Map<String, Account> byDevice = new ConcurrentHashMap<>();
    private static final Map<String, Account> byName = new ConcurrentHashMap<>();
    private static final Map<String, Token> tokens = new ConcurrentHashMap<>();

    private Accounts() {
    }

    static void install() {
        StandInServer.route("/app/user/register", Accounts::register);
        StandInServer.route("/login", Accounts::login);
        StandInServer.route("/user/email", Accounts::registerEmail);
        StandInServer.route("/user/misc-info", call -> userInfo(call.account()));
    }

    public static Account find(String username) {
        return byName.get(username);
    }

    /** Makes the account VIP until the given epoch second (0: free again). */
    public static void setVip(String username, long untilEpochSecond) {
        byName.get(username).vipUntil = untilEpochSecond;
    }

    /** Ends every token of the account, as a login elsewhere would. */
    public static void revokeTokens(String username) {
        tokens.values().removeIf(t -> t.account.username.equals(username));
    }

    private static JsonObject register(StandInServer.Call call) {
        // one account a device: the app's uuid (its "device" parameter names only the platform)
        String device = call.param("uuid");
        if (device == null || device.isEmpty()) {
            device = randomText(9);
        }
        Account account = byDevice.computeIfAbsent(device, d -> {
            Account a = new Account(nextId.incrementAndGet(), "device_" + randomText(9));
            byName.put(a.username, a);
            return a;
        });
        String password = randomText(12);
        account.passwordHash = hash(account.username, password);
        JsonObject reply = new JsonObject();
        reply.addProperty("username", account.username);
        reply.addProperty("password", password);
        return reply;
    }

    /** An e-mail account with the given password (an address already taken is refused). */
    private static JsonObject registerEmail(StandInServer.Call call) throws StandInServer.ApiError {
        String email = call.param("email");
        String password = call.param("password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            throw new StandInServer.ApiError(422, "email and password needed");
        }
        Account account = new Account(nextId.incrementAndGet(), email);
        account.email = true;
        account.passwordHash = hash(email, password);
        if (byName.putIfAbsent(email, account) != null) {
            throw new StandInServer.ApiError(20003, "email already registered");
        }
        return new JsonObject();
    }

    private static JsonObject login(StandInServer.Call call) throws StandInServer.ApiError {
        String name = call.param("email") != null ? call.param("email") : call.param("username");
        String password = call.param("password");
        Account account = name == null ? null : byName.get(name);
        if (account == null || password == null
                || !MessageDigest.isEqual(account.passwordHash, hash(account.username, password))) {
            throw new StandInServer.ApiError(20002, "wrong account or password");
        }
        String token = randomText(24);
        long exp = System.currentTimeMillis() / 1000 + TimeUnit.DAYS.toSeconds(30);
        tokens.put(token, new Token(account, exp));
        JsonObject tokenInfo = new JsonObject();
        tokenInfo.addProperty("token_type", "Bearer");
        tokenInfo.addProperty("access_token", token);
        tokenInfo.addProperty("exp", exp);
        JsonObject reply = new JsonObject();
        reply.addProperty("user_id", String.valueOf(account.id));
        reply.addProperty("nick", account.username);
        reply.add("token", tokenInfo);
        reply.addProperty("is_trial", false);
        reply.addProperty("password_setup", false);
        reply.addProperty("expire_at_time", account.isVip() ? account.vipUntil : 0);
        reply.addProperty("created_at_time", account.createdAt);
        return reply;
    }

    /** The account of an Authorization header ("Bearer token"); code 20001 when it has none. */
    static Account byToken(String authorization) throws StandInServer.ApiError {
        String value = authorization == null ? "" : authorization.trim();
        Token token = tokens.get(value.substring(value.indexOf(' ') + 1));
        if (token == null || token.exp < System.currentTimeMillis() / 1000) {
            throw new StandInServer.ApiError(20001, "login expired, please log in again");
        }
        return token.account;
    }

    /**
     * UserInfo. A free account has expired = true; a VIP account has expire_at_time = its end and
     * ads_expire_at_time = 0, which the app's SessionManager takes as a paid user. The time granted
     * for ads today and whether the day's rewards are used up come from Ads.
     */
    private static JsonObject userInfo(Account account) {
        boolean vip = account.isVip();
        JsonObject info = new JsonObject();
        info.addProperty("user_id", account.id);
        info.addProperty("nick", account.username);
        info.addProperty("is_device_login", !account.email);
        info.addProperty("expired", !vip);
        info.addProperty("expire_at_time", vip ? account.vipUntil : 0);
        info.addProperty("ads_expire_at_time", 0);
        info.addProperty("is_pro_user", vip);
        info.addProperty("purchased", vip);
        info.addProperty("subscribed", vip);
        info.addProperty("created_at_time", account.createdAt);
        Ads.RewardDay rewards = Ads.today(account);
        info.addProperty("today_video_seconds", rewards.seconds);
        info.addProperty("is_video_ads_max", rewards.count >= Ads.MAX_REWARDS_A_DAY);
        return info;
    }

    private static byte[] hash(String username, String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest((username + ':' + password).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomText(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
