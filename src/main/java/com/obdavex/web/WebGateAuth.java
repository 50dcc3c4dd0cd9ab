/*
 * Gates the embedded web server behind a password whose SHA-256 hash is kept in ConfigUtil, and
 * tracks at most one login session in static state. createSession issues a token and
 * setCookieHeader builds the cookie that carries it. isGateOk reads that cookie back through
 * cookieValue and checks it with isValid. Because only one token is held, each new session
 * replaces the previous one, and the session ends through revoke, clearSessions or expiry.
 */
package com.obdavex.web;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.obdavex.client.util.ConfigUtil;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 内置 Web 服务网关访问密码。
 */
public final class WebGateAuth {

    public static final String COOKIE = "FY_WEB_GATE";
    /**
     * The lifetime is seven days, and the same value in seconds becomes the cookie Max-Age.
     */
    private static final long TTL_MS = TimeUnit.DAYS.toMillis(7);
    /**
     * Guards activeToken and expireAt as a pair, so no reader sees a new token alongside an old
     * expiry.
     */
    private static final Object LOCK = new Object();
    private static volatile String activeToken;
    private static volatile long expireAt;

    private WebGateAuth() {
    }

    public static boolean isPasswordRequired() {
        return StrUtil.isNotBlank(ConfigUtil.getInstance().getWebServerPasswordHash());
    }

    public static boolean matches(String password) {
        String expected = ConfigUtil.getInstance().getWebServerPasswordHash();
        // With no hash configured, every password matches, null included, just as
        // isPasswordRequired then returns false.
        if (StrUtil.isBlank(expected)) {
            return true;
        }
        return hashEquals(expected, hashPassword(password));
    }

    public static String hashPassword(String password) {
        return SecureUtil.sha256(StrUtil.nullToEmpty(password));
    }

    public static String createSession() {
        // The token is 32 hex characters from a random UUID plus nanoTime in hex. Storing it
        // overwrites any earlier token, which stops validating at once.
        String token = UUID.randomUUID().toString().replace("-", "")
                + Long.toHexString(System.nanoTime());
        synchronized (LOCK) {
            activeToken = token;
            expireAt = System.currentTimeMillis() + TTL_MS;
        }
        return token;
    }

    public static boolean isValid(String token) {
        if (StrUtil.isBlank(token)) {
            return false;
        }
        synchronized (LOCK) {
            if (!token.equals(activeToken)) {
                return false;
            }
            // An expired token is cleared by the check that finds it.
            if (expireAt < System.currentTimeMillis()) {
                activeToken = null;
                expireAt = 0;
                return false;
            }
            return true;
        }
    }

    public static boolean hasActiveSession() {
        synchronized (LOCK) {
            return StrUtil.isNotBlank(activeToken) && expireAt >= System.currentTimeMillis();
        }
    }

    public static void revoke(String token) {
        if (StrUtil.isBlank(token)) {
            return;
        }
        synchronized (LOCK) {
            // A token that is no longer the active one is ignored, so an old cookie cannot end a
            // newer session.
            if (token.equals(activeToken)) {
                activeToken = null;
                expireAt = 0;
            }
        }
    }

    /** 清除当前登录会话。 */
    public static void clearSessions() {
        synchronized (LOCK) {
            activeToken = null;
            expireAt = 0;
        }
    }

    public static boolean isGateOk(HttpExchange exchange) {
        return isValid(cookieValue(exchange, COOKIE));
    }

    public static String cookieValue(HttpExchange exchange, String name) {
        if (exchange == null || StrUtil.isBlank(name)) {
            return "";
        }
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return "";
        }
        for (String header : headers) {
            if (StrUtil.isBlank(header)) {
                continue;
            }
            // The first pair whose trimmed name matches wins; for example, 'a=1; FY_WEB_GATE=abc'
            // gives abc. A malformed percent escape makes URLDecoder.decode throw
            // IllegalArgumentException.
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                String key = (eq >= 0 ? part.substring(0, eq) : part).trim();
                if (name.equals(key)) {
                    String value = eq >= 0 ? part.substring(eq + 1).trim() : "";
                    return URLDecoder.decode(value, StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    public static String setCookieHeader(String token, boolean clear) {
        if (clear) {
            // Clearing sends an empty value with Max-Age=0 and the same Path, so the browser drops
            // the cookie.
            return COOKIE + "=; Path=/; HttpOnly; SameSite=Lax; Max-Age=0";
        }
        return COOKIE + "=" + token + "; Path=/; HttpOnly; SameSite=Lax; Max-Age="
                + TimeUnit.MILLISECONDS.toSeconds(TTL_MS);
    }

    // 按字节做定长比较，避免时序侧信道
    private static boolean hashEquals(String left, String right) {
        byte[] leftBytes = StrUtil.nullToEmpty(left).getBytes(StandardCharsets.UTF_8);
        byte[] rightBytes = StrUtil.nullToEmpty(right).getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(leftBytes, rightBytes);
    }
}
