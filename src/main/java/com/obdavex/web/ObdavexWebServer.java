package com.obdavex.web;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebAccountVO;
import com.obdavex.web.model.WebAuthStateVO;
import com.obdavex.web.model.WebStatusVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内置 HTTP 服务器。
 * Runs the JDK HttpServer and maps each "METHOD /path" to one route, whose result is sent as JSON,
 * or as the file itself for a File. Every /api/ route but /api/auth/... is behind the gate.
 */
public class ObdavexWebServer {

    private static final Logger log = LoggerFactory.getLogger(ObdavexWebServer.class);
    private static final String LOOPBACK = "127.0.0.1";
    private static final String ALL_INTERFACES = "0.0.0.0";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Map<String, Object> OK = Map.of();

    private final Map<String, Route> routes = new HashMap<>();
    private volatile ObdavexWebAppBridge bridge;
    private HttpServer server;
    private ExecutorService executor;
    private String boundHost;
    private int configuredPort;

    public ObdavexWebServer() {
        get("/api/status", request -> currentStatus());
        get("/api/auth/state", request -> authState(request.gateToken()));
        post("/api/auth/login", request -> {
            if (!WebGateAuth.matches(request.str("password"))) {
                return request.fail(401, "密码错误");
            }
            String token = WebGateAuth.createSession();
            request.exchange.getResponseHeaders().add("Set-Cookie", WebGateAuth.setCookieHeader(token, false));
            return authState(token);
        });
        act("/api/auth/logout", request -> {
            WebGateAuth.revoke(request.gateToken());
            request.exchange.getResponseHeaders().add("Set-Cookie", WebGateAuth.setCookieHeader(null, true));
        });
        get("/api/files", request -> WebFileManager.list(request.str("path")));
        get("/api/files/raw", request -> {
            File file = WebFileManager.resolve(request.str("path"));
            if (!file.isFile()) {
                throw new IllegalArgumentException(file.isDirectory() ? "不能下载目录" : "文件不存在");
            }
            return file;
        });
        act("/api/files/delete", request -> WebFileManager.delete(request.str("path")));
    }

    public void setBridge(ObdavexWebAppBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Binds to the configured host and port; a running server on the same ones is kept, on other
     * ones it is rebound. Handlers run on a pool, since a handler may call back into this server.
     */
    public synchronized void start() throws IOException {
        ConfigUtil cfg = ConfigUtil.getInstance();
        String host = hostOf(cfg);
        int port = cfg.getWebServerPort();
        if (server != null) {
            if (host.equals(boundHost) && port == configuredPort) {
                return;
            }
            stop();
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(host, port), 0);
        created.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        created.setExecutor(executor);
        created.start();
        server = created;
        boundHost = host;
        configuredPort = port;
        log.info("obdavex web server started at {}:{}", host, created.getAddress().getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
            log.info("obdavex web server stopped");
        }
        WebGateAuth.clearSessions();
    }

    public boolean isRunning() {
        return server != null;
    }

    /**
     * The port is the bound one while running, so a configured port 0 reports the port taken.
     */
    public synchronized WebStatusVO currentStatus() {
        ConfigUtil cfg = ConfigUtil.getInstance();
        int port = server != null ? server.getAddress().getPort() : cfg.getWebServerPort();
        File saveDir = new File(StrUtil.nullToEmpty(cfg.getSaveFilePath()));
        return new WebStatusVO()
                .setEnabled(cfg.isWebServerEnabled())
                .setRunning(server != null)
                .setLanAccess(cfg.isWebServerLanAccess())
                .setHost(server != null ? boundHost : hostOf(cfg))
                .setPort(port)
                .setUrl("http://" + LOOPBACK + ":" + port + "/")
                .setLanUrl(cfg.isWebServerLanAccess() ? "http://" + NetUtil.getLocalhostStr() + ":" + port + "/" : null)
                .setSaveFilePath(cfg.getSaveFilePath())
                .setAvailDisk(FileUtil.readableFileSize(saveDir.getUsableSpace()))
                .setDiskSize(FileUtil.readableFileSize(saveDir.getTotalSpace()));
    }

    /**
     * kicked: the request's gate cookie is no longer valid while another session is active.
     */
    private WebAuthStateVO authState(String token) {
        boolean required = WebGateAuth.isPasswordRequired();
        boolean valid = WebGateAuth.isValid(token);
        WebAccountVO account = bridge().getAccount();
        return new WebAuthStateVO()
                .setPasswordRequired(required)
                .setGateOk(!required || valid)
                .setKicked(StrUtil.isNotBlank(token) && !valid && WebGateAuth.hasActiveSession())
                .setLoggedIn(account != null && account.isLoggedIn())
                .setAccount(account);
    }

    private ObdavexWebAppBridge bridge() {
        ObdavexWebAppBridge current = bridge;
        if (current == null) {
            throw new IllegalStateException("应用尚未就绪");
        }
        return current;
    }

    private static String hostOf(ConfigUtil cfg) {
        return cfg.isWebServerLanAccess() ? ALL_INTERFACES : LOOPBACK;
    }

    private void get(String path, Route route) {
        routes.put("GET " + path, route);
    }

    private void post(String path, Route route) {
        routes.put("POST " + path, route);
    }

    private void act(String path, Action action) {
        post(path, request -> {
            action.run(request);
            return OK;
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        Object result;
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = routes.get(exchange.getRequestMethod() + " " + path);
            if (path.startsWith("/api/") && !path.startsWith("/api/auth/")
                    && WebGateAuth.isPasswordRequired() && !WebGateAuth.isGateOk(exchange)) {
                result = request.fail(401, "请先输入访问密码");
            } else {
                result = route == null ? request.fail(404, "接口不存在") : route.handle(request);
            }
        } catch (IllegalArgumentException e) {
            result = request.fail(400, e.getMessage());
        } catch (Exception e) {
            log.warn("web request failed: {}", exchange.getRequestURI(), e);
            result = request.fail(500, StrUtil.blankToDefault(e.getMessage(), e.toString()));
        }
        send(exchange, request.status, result);
    }

    private static void send(HttpExchange exchange, int status, Object result) throws IOException {
        try (exchange) {
            if (result instanceof File file) {
                exchange.getResponseHeaders().set("Content-Type", WebFileManager.mimeOf(file));
                exchange.sendResponseHeaders(status, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
                return;
            }
            byte[] body = String.valueOf(JSONUtil.toJsonStr(result)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", JSON);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * One route: reads its arguments from the request and returns what is sent back.
     */
    private interface Route {
        Object handle(Request request) throws Exception;
    }

    private interface Action {
        void run(Request request) throws Exception;
    }

    /**
     * The arguments are the query parameters and the JSON object body, read into one object.
     */
    private static final class Request {
        private final HttpExchange exchange;
        private int status = 200;
        private JSONObject args;

        private Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        private JSONObject args() throws IOException {
            if (args == null) {
                String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
                args = StrUtil.isBlank(body) ? new JSONObject() : JSONUtil.parseObj(body);
                args.putAll(HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            }
            return args;
        }

        private String str(String name) throws IOException {
            return args().getStr(name);
        }

        private String gateToken() {
            return WebGateAuth.cookieValue(exchange, WebGateAuth.COOKIE);
        }

        private Map<String, String> fail(int status, String message) {
            this.status = status;
            return Map.of("message", message);
        }
    }
}
