/*
 * Owns one ObdavexWebServer for the whole process and starts or stops it to match the web-server
 * flag in ConfigUtil. refresh and stop are synchronized, so concurrent calls cannot interleave a
 * start with a stop.
 */
package com.obdavex.web;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebStatusVO;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web 网关控制器：管理内置 HTTP 服务器的启停与状态。
 */
public class ObdavexWebService {

    private static final Logger log = LoggerFactory.getLogger(ObdavexWebService.class);
    private static final ObdavexWebService INSTANCE = new ObdavexWebService();

    private final ObdavexWebServer httpServer;

    private ObdavexWebService() {
        this.httpServer = new ObdavexWebServer();
    }

    public static ObdavexWebService getInstance() {
        return INSTANCE;
    }

    public void setBridge(ObdavexWebAppBridge bridge) {
        this.httpServer.setBridge(bridge);
    }

    /**
     * Reapplies the config. A disabled flag stops the server, and a failed start is logged and
     * followed by stop instead of being rethrown, so callers never see the IOException.
     */
    public synchronized void refresh() {
        ConfigUtil cfg = ConfigUtil.getInstance();
        if (!cfg.isWebServerEnabled()) {
            stop();
            return;
        }
        try {
            httpServer.start();
        } catch (IOException e) {
            log.error("start obdavex web server failed", e);
            stop();
        }
    }

    public synchronized void stop() {
        httpServer.stop();
    }

    public boolean isRunning() {
        return httpServer.isRunning();
    }

    public WebStatusVO currentStatus() {
        return httpServer.currentStatus();
    }
}
