/*
 * Sets a gate password after the server starts, then checks over HTTP that API routes need the
 * cookie from a login. A newer login invalidates the older one, and the auth state reports the
 * older cookie as kicked. Logout invalidates the cookie it is sent with, and when the header holds
 * several cookies the gate reads the first one with its exact name.
 */
package com.obdavex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebGateAuthTest {

    @TempDir
    Path saveDir;

    @BeforeEach
    void startWithPassword() {
        WebTestSupport.start(saveDir);
        // Set after the server starts; the very next request already has to pass the gate.
        ConfigUtil.getInstance().setWebServerPasswordHash(WebGateAuth.hashPassword("secret"));
    }

    @Test
    void onlyTheLatestLoginPassesTheGate() {
        // Without a cookie the gate answers 401, even for the status route.
        assertEquals(401, WebTestSupport.get("/api/status").execute().getStatus());
        HttpResponse wrong = WebTestSupport.post("/api/auth/login", Map.of("password", "wrong")).execute();
        assertEquals(401, wrong.getStatus());
        assertNull(wrong.header("Set-Cookie"));

        String first = login();
        assertEquals(200, WebTestSupport.get("/api/status").cookie(first).execute().getStatus());
        // A second login makes the first cookie fail the gate, and the auth state reports that
        // cookie as kicked.
        String second = login();
        assertEquals(401, WebTestSupport.get("/api/status").cookie(first).execute().getStatus());
        String state = WebTestSupport.get("/api/auth/state").cookie(first).execute().body();
        assertTrue(JSONUtil.parseObj(state).getBool("kicked"));

        WebTestSupport.post("/api/auth/logout", Map.of()).cookie(second).execute();
        // Logout revokes the cookie it was sent with, so that cookie no longer passes.
        assertEquals(401, WebTestSupport.get("/api/status").cookie(second).execute().getStatus());
    }

    @Test
    void gateCookieIsTheFirstWithItsExactNameAmongSeveral() {
        // The "_OLD" suffix is a different name and is skipped; the valid login cookie comes
        // before the stale one with the exact name, so it is the one read.
        String cookie = "theme=dark; flag; " + WebGateAuth.COOKIE + "_OLD=x; " + login() + "; "
                + WebGateAuth.COOKIE + "=stale";
        assertEquals(200, WebTestSupport.get("/api/status").cookie(cookie).execute().getStatus());
    }

    private static String login() {
        HttpResponse response = WebTestSupport.post("/api/auth/login", Map.of("password", "secret")).execute();
        // Keeps only "name=value", the part before the first ";" of the Set-Cookie header, ready
        // to send back as a cookie.
        return StrUtil.subBefore(response.header("Set-Cookie"), ";", false);
    }
}
