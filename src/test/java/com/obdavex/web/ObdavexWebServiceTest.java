/*
 * Starts the server through WebTestSupport, checks the status route, then disables the web server
 * in the config and calls refresh. After that the server must report itself stopped and refuse
 * connections.
 */
package com.obdavex.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObdavexWebServiceTest {

    @TempDir
    Path saveDir;

    @Test
    void refreshStartsTheServerOnAFreePortAndStopsItWhenDisabled() {
        // Returns the bound port, which must be nonzero even though the port was left to the
        // system.
        int port = WebTestSupport.start(saveDir);
        String statusUrl = WebTestSupport.url("/api/status");
        JSONObject status = JSONUtil.parseObj(WebTestSupport.get("/api/status").execute().body());
        assertNotEquals(0, port);
        assertTrue(status.getBool("running"));
        assertEquals(port, status.getInt("port"));
        assertEquals(saveDir.toString(), status.getStr("saveFilePath"));

        ConfigUtil.getInstance().setWebServerEnabled(false);
        ObdavexWebService.getInstance().refresh();
        assertFalse(ObdavexWebService.getInstance().isRunning());
        // Once the server is stopped, the connection itself fails, so the client throws instead of
        // returning a status.
        assertThrows(HttpException.class, () -> HttpRequest.get(statusUrl).execute());
    }
}
