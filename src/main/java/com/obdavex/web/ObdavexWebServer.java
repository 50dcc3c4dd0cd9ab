/*
 * Serves the app's web API over the JDK HTTP server, turning each request into one call on a route
 * table that the constructor fills and that nothing changes afterwards. handle looks up the route,
 * applies the password gate and turns exceptions into 400 or 500 answers; send then writes the
 * route's result by its type. Most routes forward to the bridge, which setBridge may install
 * before or after start; until then those routes answer 500. start and stop are synchronized, and
 * stop also drops every gate session.
 */
package com.obdavex.web;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebAccountVO;
import com.obdavex.web.model.WebAuthStateVO;
import com.obdavex.web.model.WebMonitorSettingsVO;
import com.obdavex.web.model.WebNotifySettingsVO;
import com.obdavex.web.model.WebParseRequestVO;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.obdavex.web.model.WebStatusVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 内置 HTTP 服务器。
 * Runs the JDK HttpServer and maps each "METHOD /path" to one route, whose result is sent as JSON,
 * as the file itself for a File, or as a PNG for a browser snapshot's bytes. Every /api/ route but
 * /api/auth/... is behind the gate. Each bridge method has one route: reads are GET, actions are
 * POST with a JSON object whose fields are the arguments, or the view argument's fields.
 */
public class ObdavexWebServer {

    private static final Logger log = LoggerFactory.getLogger(ObdavexWebServer.class);
    private static final String LOOPBACK = "127.0.0.1";
    private static final String ALL_INTERFACES = "0.0.0.0";
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * The result of every act route, which JSONUtil writes as an empty JSON object.
     */
    private static final Map<String, Object> OK = Map.of();

    /**
     * Keyed as "GET /path" or "POST /path". It is filled only in the constructor, so handler
     * threads only ever read it.
     */
    private final Map<String, Route> routes = new HashMap<>();
    /**
     * Volatile because it is set by the app's thread and read on handler threads; null until
     * setBridge.
     */
    private volatile ObdavexWebAppBridge bridge;
    /**
     * Null whenever the server is stopped; isRunning and currentStatus rely on that.
     */
    private HttpServer server;
    private ExecutorService executor;
    /**
     * The host and configured port from the last successful start, which start compares with the
     * current config to decide whether to rebind.
     */
    private String boundHost;
    /**
     * The configured value, not the bound one: with port 0 in the config this stays 0 while the
     * server listens on the port the system picked.
     */
    private int configuredPort;

    /**
     * A GET and a POST on the same path are separate keys, so the settings paths each have a read
     * route and an update route.
     */
    public ObdavexWebServer() {
        get("/api/status", request -> currentStatus());
        get("/api/auth/state", request -> authState(request.gateToken()));
        post("/api/auth/login", request -> {
            // A wrong password returns 401 before any session is made, so no Set-Cookie header
            // goes out.
            if (!WebGateAuth.matches(request.str("password"))) {
                return request.fail(401, "密码错误");
            }
            String token = WebGateAuth.createSession();
            request.exchange.getResponseHeaders().add("Set-Cookie", WebGateAuth.setCookieHeader(token, false));
            // The state is built for the new token, not for the cookie the request arrived with,
            // so it already shows the gate as passed.
            return authState(token);
        });
        act("/api/auth/logout", request -> {
            // Revokes the token the request carried; the Set-Cookie below is then built with a
            // null token.
            WebGateAuth.revoke(request.gateToken());
            request.exchange.getResponseHeaders().add("Set-Cookie", WebGateAuth.setCookieHeader(null, true));
        });
        get("/api/files", request -> WebFileManager.list(request.str("path")));
        get("/api/files/raw", request -> {
            File file = WebFileManager.resolve(request.str("path"));
            if (!file.isFile()) {
                // IllegalArgumentException is mapped to 400 by handle, with this message as the
                // body.
                throw new IllegalArgumentException(file.isDirectory() ? "不能下载目录" : "文件不存在");
            }
            return file;
        });
        act("/api/files/delete", request -> WebFileManager.delete(request.str("path")));

        get("/api/downloads", request -> bridge().listDownloads());
        act("/api/downloads/add", request -> {
            // A "urls" array takes priority; only when it is absent is the single "url" field
            // used. For example {"urls":["a","b"]} adds two downloads and ignores any "url".
            List<String> urls = request.args().getBeanList("urls", String.class);
            if (urls != null) {
                bridge().parseAndDownload(urls);
            } else {
                bridge().parseAndDownload(request.str("url"));
            }
        });
        act("/api/downloads/pause", request -> bridge().pause(request.args().getInt("id")));
        act("/api/downloads/cancel", request -> bridge().cancel(request.args().getInt("id")));
        act("/api/downloads/retry", request -> bridge().retry(request.args().getInt("id")));
        act("/api/downloads/retryExtract", request -> bridge().retryExtract(request.args().getInt("id")));
        act("/api/downloads/delete", request -> bridge().delete(request.args().getInt("id")));
        act("/api/downloads/openFile", request -> bridge().openFile(request.args().getInt("id")));
        act("/api/downloads/pauseAll", request -> bridge().pauseAll());
        act("/api/downloads/cancelAll", request -> bridge().cancelAll());
        act("/api/downloads/retryAll", request -> bridge().retryAll());
        act("/api/downloads/clearFinished", request -> bridge().clearFinished());
        act("/api/downloads/clearFailed", request -> bridge().clearFailed());
        act("/api/downloads/clearAllExceptDownloading", request -> bridge().clearAllExceptDownloading());
        act("/api/downloads/openSaveDir", request -> bridge().openSaveDir());
        act("/api/downloads/openTempDir", request -> bridge().openTempDir());

        post("/api/parse", request -> {
            WebParseRequestVO parse = request.bean(WebParseRequestVO.class);
            // An empty or missing urls list falls back to a one-element list of url, so
            // {"url":"x"} parses just x; if both are absent the list holds one null.
            List<String> urls = CollUtil.isEmpty(parse.getUrls()) ? Collections.singletonList(parse.getUrl()) : parse.getUrls();
            return bridge().parseAndDownload(parse, urls);
        });
        get("/api/parse-jobs", request -> bridge().listParseJobs());
        act("/api/parse-jobs/cancel", request -> bridge().cancelParseJob(request.str("id")));
        act("/api/parse-jobs/retry", request -> bridge().retryParseJob(request.str("id")));
        act("/api/parse-jobs/clear", request -> bridge().clearParseJobs());

        get("/api/settings/shared", request -> bridge().getSharedSettings());
        act("/api/settings/shared", request -> bridge().updateSharedSettings(request.bean(WebSharedSettingsVO.class)));
        get("/api/settings/notify", request -> bridge().getNotifySettings());
        act("/api/settings/notify", request -> bridge().updateNotifySettings(request.bean(WebNotifySettingsVO.class)));
        // Wraps the bridge's boolean as {"success": ...}; "target" is a string, and "draft" is a
        // nested object read as notify settings.
        post("/api/settings/notify/test", request -> Map.of("success", bridge().testNotify(request.str("target"),
                request.args().getBean("draft", WebNotifySettingsVO.class))));
        get("/api/settings/monitor", request -> bridge().getMonitorSettings());
        act("/api/settings/monitor", request -> bridge().updateMonitorSettings(request.bean(WebMonitorSettingsVO.class)));
        get("/api/settings/web", request -> bridge().getWebSettings());
        // The web settings update takes its fields as a WebStatusVO.
        act("/api/settings/web", request -> bridge().updateWebSettings(request.bean(WebStatusVO.class)));
        act("/api/web/start", request -> bridge().startWebServer());
        act("/api/web/stop", request -> bridge().stopWebServer());

        get("/api/cookies", request -> bridge().listCookies());
        act("/api/cookies/save", request -> bridge().saveCookie(request.str("url"), request.str("cookie")));
        act("/api/cookies/delete", request -> bridge().deleteCookie(request.str("host")));
        act("/api/cookies/clear", request -> bridge().clearAllCookies());
        get("/api/monitor/history", request -> bridge().listMonitorHistory());
        act("/api/monitor/history/clear", request -> bridge().clearMonitorHistory());

        post("/api/user-page/start", request -> bridge().startUserPageExtract(request.bean(WebUserPageExtractRequestVO.class)));
        get("/api/user-page/current", request -> bridge().currentUserPageSession());
        get("/api/user-page/session", request -> bridge().getUserPageSession(request.str("sessionId")));
        act("/api/user-page/loadMore", request -> bridge().loadMoreUserPage(request.str("sessionId")));
        act("/api/user-page/stopLoadMore", request -> bridge().stopUserPageLoadMore(request.str("sessionId")));
        act("/api/user-page/reset", request -> bridge().resetUserPageExtract(request.str("sessionId")));
        post("/api/user-page/download", request -> bridge().downloadUserPageItems(request.str("sessionId"),
                request.bean(WebUserPageDownloadRequestVO.class)));
        get("/api/user-page/history", request -> bridge().listUserPageHistory());
        act("/api/user-page/history/remark", request -> bridge().updateUserPageHistoryRemark(request.str("id"), request.str("remark")));
        act("/api/user-page/history/delete", request -> bridge().deleteUserPageHistory(request.str("id")));
        act("/api/user-page/history/clear", request -> bridge().clearUserPageHistory());
        act("/api/user-page/browser/open", request -> bridge().openUserPageBrowser(request.str("sessionId")));
        act("/api/user-page/browser/close", request -> bridge().closeUserPageBrowser(request.str("sessionId")));
        act("/api/user-page/browser/collapse", request -> bridge().collapseUserPageBrowser(request.str("sessionId"),
                request.args().getBool("collapsed", false)));
        act("/api/user-page/browser/auto", request -> bridge().autoUserPageBrowser(request.str("sessionId"),
                request.args().getBool("auto", false)));
        act("/api/user-page/browser/refresh", request -> bridge().refreshUserPageBrowser(request.str("sessionId")));
        act("/api/user-page/browser/input", request -> bridge().inputUserPageBrowser(request.str("sessionId"),
                request.bean(WebUserPageBrowserInputVO.class)));
        get("/api/user-page/browser/snapshot", request -> bridge().snapshotUserPageBrowser(request.str("sessionId")));

        get("/api/account", request -> bridge().getAccount());
        act("/api/account/login", request -> bridge().loginAccount(request.str("username"), request.str("password")));
        act("/api/account/logout", request -> bridge().logoutAccount());
        act("/api/account/sendVerCode", request -> bridge().sendAccountVerCode(request.str("mobile")));
        act("/api/account/changePassword", request -> bridge().changeAccountPassword(request.str("oldPassword"),
                request.str("newPassword"), request.str("code")));
    }

    /**
     * May be called before or after start; routes that need the bridge fail with 500 until it is
     * set.
     */
    public void setBridge(ObdavexWebAppBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Binds to the configured host and port; a running server on the same ones is kept, on other
     * ones it is rebound. Handlers run on a pool, since a handler may call back into this server.
     */
    public synchronized void start() throws IOException {
        // The config is read again on every call, so a changed host or port takes effect on the
        // next start.
        ConfigUtil cfg = ConfigUtil.getInstance();
        String host = hostOf(cfg);
        int port = cfg.getWebServerPort();
        if (server != null) {
            // The same host and port as the running server means nothing to do. Anything else
            // stops it first, which also clears all gate sessions.
            if (host.equals(boundHost) && port == configuredPort) {
                return;
            }
            stop();
        }
        // A backlog of 0 leaves the queue length to the system default.
        HttpServer created = HttpServer.create(new InetSocketAddress(host, port), 0);
        created.createContext("/", this::handle);
        // A new pool on each start, because stop shuts down the previous one.
        executor = Executors.newCachedThreadPool();
        created.setExecutor(executor);
        created.start();
        // The fields are set only after the server has started, so if binding fails server stays
        // null and the next start tries again.
        server = created;
        boundHost = host;
        configuredPort = port;
        // Logs the bound port, which differs from the configured one when the config asks for port
        // 0.
        log.info("obdavex web server started at {}:{}", host, created.getAddress().getPort());
    }

    public synchronized void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges; executor.shutdown
            // then lets handlers already running finish.
            server.stop(0);
            executor.shutdown();
            server = null;
            log.info("obdavex web server stopped");
        }
        // Runs even when no server was running, so every stop leaves no valid gate session.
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
        // nullToEmpty keeps a missing save path from reaching the File constructor as null, which
        // would throw.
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
        // This calls bridge(), so the auth state answers 500 until setBridge has run.
        WebAccountVO account = bridge().getAccount();
        return new WebAuthStateVO()
                .setPasswordRequired(required)
                .setGateOk(!required || valid)
                .setKicked(StrUtil.isNotBlank(token) && !valid && WebGateAuth.hasActiveSession())
                .setLoggedIn(account != null && account.isLoggedIn())
                .setAccount(account);
    }

    private ObdavexWebAppBridge bridge() {
        // A local copy, so the null check and the return see the same value even if setBridge runs
        // in between.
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
        // Actions always answer 200 with {} unless they throw.
        post(path, request -> {
            action.run(request);
            return OK;
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Created outside the try so that the catch blocks can still set the status through fail.
        Request request = new Request(exchange);
        Object result;
        try {
            String path = exchange.getRequestURI().getPath();
            // The key is the method plus the path without the query, so "?id=1" does not affect
            // which route is found.
            Route route = routes.get(exchange.getRequestMethod() + " " + path);
            // The gate covers /api/ paths outside /api/auth/ and runs before the 404 check, so an
            // unknown API path answers 401 while the gate is closed. Paths outside /api/ skip the
            // gate and only match registered routes.
            if (path.startsWith("/api/") && !path.startsWith("/api/auth/")
                    && WebGateAuth.isPasswordRequired() && !WebGateAuth.isGateOk(exchange)) {
                result = request.fail(401, "请先输入访问密码");
            } else {
                result = route == null ? request.fail(404, "接口不存在") : route.handle(request);
            }
        } catch (IllegalArgumentException e) {
            // Routes signal bad input by throwing IllegalArgumentException, which becomes 400 with
            // its message.
            result = request.fail(400, e.getMessage());
        } catch (Exception e) {
            log.warn("web request failed: {}", exchange.getRequestURI(), e);
            // A blank message falls back to toString, so an exception without a message still
            // gives a readable body, such as the exception's class name.
            result = request.fail(500, StrUtil.blankToDefault(e.getMessage(), e.toString()));
        }
        // The status stays 200 unless a route or a catch block called fail.
        send(exchange, request.status, result);
    }

    private static void send(HttpExchange exchange, int status, Object result) throws IOException {
        // Closing the exchange when the block ends finishes the response, including on the early
        // return for files.
        try (exchange) {
            if (result instanceof File file) {
                exchange.getResponseHeaders().set("Content-Type", WebFileManager.mimeOf(file));
                // The file's length is the content length. A length of 0 tells the JDK server to
                // use chunked transfer, which for an empty file still sends an empty body.
                exchange.sendResponseHeaders(status, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
                return;
            }
            byte[] body = result instanceof byte[] png ? png
                    : String.valueOf(JSONUtil.toJsonStr(result)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", result instanceof byte[] ? "image/png" : JSON);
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

    /**
     * A route with no result; act wraps it into a Route that answers OK.
     */
    private interface Action {
        void run(Request request) throws Exception;
    }

    /**
     * The arguments are the query parameters and the JSON object body, read into one object.
     */
    private static final class Request {
        private final HttpExchange exchange;
        /**
         * Starts at 200; only fail changes it, and handle sends whatever value it has at the end.
         */
        private int status = 200;
        private JSONObject args;

        private Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        private JSONObject args() throws IOException {
            if (args == null) {
                // The body stream can be read only once, which is why the parsed object is cached
                // in args. A blank body, as on GET requests, gives an empty object.
                String body = IoUtil.read(exchange.getRequestBody(), StandardCharsets.UTF_8);
                args = StrUtil.isBlank(body) ? new JSONObject() : JSONUtil.parseObj(body);
                // Query parameters are put in after the body, so a query parameter wins over a
                // body field with the same name. For example, body {"id":1} with "?id=2" gives id
                // "2"; getInt still reads it as the number 2.
                args.putAll(HttpUtil.decodeParamMap(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            }
            return args;
        }

        private String str(String name) throws IOException {
            // Null when the field is absent from both body and query.
            return args().getStr(name);
        }

        private <T> T bean(Class<T> type) throws IOException {
            // Copies the argument fields onto a new bean of the given type.
            return args().toBean(type);
        }

        private String gateToken() {
            // Reads the gate cookie from the request headers; it is used by the auth state and
            // logout routes.
            return WebGateAuth.cookieValue(exchange, WebGateAuth.COOKIE);
        }

        private Map<String, String> fail(int status, String message) {
            // Sets the status for send and returns the {"message": ...} body, which the caller
            // returns as its result.
            this.status = status;
            return Map.of("message", message);
        }
    }
}
