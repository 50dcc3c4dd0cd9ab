package com.obdavex.web;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.StandInApp;
import com.obdavex.client.util.ConfigUtil;

import java.nio.file.Path;

/**
 * Starts the web server as the host does, through ObdavexWebService with a fresh stand-in bridge,
 * on a free loopback port, and builds requests to it.
 */
final class WebTestSupport {

    static {
        // 测试自己管理 Cookie
        HttpRequest.closeCookie();
    }

    private static int port;

    private WebTestSupport() {
    }

    static int start(Path saveDir) {
        ConfigUtil.getInstance().setSaveFilePath(saveDir.toString()).setWebServerPasswordHash(null)
                .setWebServerEnabled(true).setWebServerLanAccess(false).setWebServerPort(0);
        ObdavexWebService.getInstance().setBridge(new StandInApp());
        ObdavexWebService.getInstance().refresh();
        port = ObdavexWebService.getInstance().currentStatus().getPort();
        return port;
    }

    static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    static HttpRequest get(String path) {
        return HttpRequest.get(url(path));
    }

    static HttpRequest post(String path, Object body) {
        return HttpRequest.post(url(path)).body(JSONUtil.toJsonStr(body));
    }
}
