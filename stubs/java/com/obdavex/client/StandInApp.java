/*
 * Imitates the host application's bridge with in-memory maps whose entries change only when a web
 * call asks. New downloads and parse jobs start at WAITING, and nothing in this stub ever moves an
 * item to DOWNLOADING, FINISHED or FAILED.
 */
package com.obdavex.client;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.ObdavexWebAppBridge;
import com.obdavex.web.ObdavexWebService;
import com.obdavex.web.WebGateAuth;
import com.obdavex.web.model.WebAccountVO;
import com.obdavex.web.model.WebCookieItemVO;
import com.obdavex.web.model.WebDownloadItemVO;
import com.obdavex.web.model.WebMonitorHistoryVO;
import com.obdavex.web.model.WebMonitorSettingsVO;
import com.obdavex.web.model.WebNotifySettingsVO;
import com.obdavex.web.model.WebParseJobVO;
import com.obdavex.web.model.WebParseRequestVO;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.obdavex.web.model.WebStatusVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.obdavex.web.model.WebUserPageHistoryVO;
import com.obdavex.web.model.WebUserPageSessionVO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the desktop application that embeds the web module; the application itself is not
 * rebuilt here. It keeps downloads, parse jobs, settings, cookies, monitor history and user-page
 * sessions in memory, downloads nothing and has no account service. Its main starts the web
 * server the way the application does.
 */
public class StandInApp implements ObdavexWebAppBridge {

    private static final Logger log = LoggerFactory.getLogger(StandInApp.class);
    private static final String WAITING = "WAITING";
    private static final String DOWNLOADING = "DOWNLOADING";
    private static final String PAUSED = "PAUSED";
    private static final String CANCELED = "CANCELED";
    private static final String FINISHED = "FINISHED";
    private static final String FAILED = "FAILED";
    private static final int DEFAULT_MAX_COUNT = 50;
    private static final Map<String, Function<WebNotifySettingsVO, String>> NOTIFY_KEYS = Map.of(
            "xizhi", WebNotifySettingsVO::getXizhiKey,
            "serverJiang", WebNotifySettingsVO::getServerJiang,
            "qiwei", WebNotifySettingsVO::getQiweiKey,
            "bark", WebNotifySettingsVO::getBarkKey,
            "dingding", WebNotifySettingsVO::getDingdingWebhook,
            "feishu", WebNotifySettingsVO::getFeishuWebhook,
            "telegram", WebNotifySettingsVO::getTelegramToken);

    private final AtomicInteger nextDownloadId = new AtomicInteger();
    private final Map<Integer, WebDownloadItemVO> downloads = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, WebParseJobVO> parseJobs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, WebCookieItemVO> cookies = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<WebMonitorHistoryVO> monitorHistory = new CopyOnWriteArrayList<>();
    private final Map<String, WebUserPageSessionVO> userPageSessions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, WebUserPageHistoryVO> userPageHistory = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile WebUserPageSessionVO currentUserPage;
    private volatile WebSharedSettingsVO sharedSettings = new WebSharedSettingsVO();
    private volatile WebNotifySettingsVO notifySettings = new WebNotifySettingsVO();
    private volatile WebMonitorSettingsVO monitorSettings = new WebMonitorSettingsVO().setEnabled(false);

    /**
     * Arguments: the save folder, then optionally the port and the web gate password.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1) {
            System.err.println("用法：<保存目录> [端口] [访问密码]");
            System.exit(2);
        }
        ConfigUtil cfg = ConfigUtil.getInstance()
                .setSaveFilePath(FileUtil.mkdir(args[0]).getAbsolutePath())
                .setWebServerEnabled(true);
        if (args.length > 1) {
            cfg.setWebServerPort(Integer.parseInt(args[1]));
        }
        if (args.length > 2) {
            cfg.setWebServerPasswordHash(WebGateAuth.hashPassword(args[2]));
        }
        ObdavexWebService service = ObdavexWebService.getInstance();
        service.setBridge(new StandInApp());
        service.refresh();
        if (!service.isRunning()) {
            System.exit(1);
        }
        System.out.println(service.currentStatus().getUrl() + "api/status");
        Thread.currentThread().join();
    }

    @Override
    public List<WebDownloadItemVO> listDownloads() {
        return new ArrayList<>(downloads.values());
    }

    @Override
    public void parseAndDownload(String url) {
        recordMonitored(url);
        int id = nextDownloadId.incrementAndGet();
        downloads.put(id, new WebDownloadItemVO().setId(id).setUrl(url).setStatus(WAITING));
    }

    @Override
    public void parseAndDownload(Collection<String> urls) {
        urls.forEach(this::parseAndDownload);
    }

    @Override
    public List<WebParseJobVO> parseAndDownload(WebParseRequestVO request, Collection<String> urls) {
        List<WebParseJobVO> jobs = new ArrayList<>();
        for (String url : urls) {
            recordMonitored(url);
            WebParseJobVO job = new WebParseJobVO().setId(IdUtil.fastSimpleUUID()).setUrl(url)
                    .setType(request.getType()).setStatus(WAITING);
            parseJobs.put(job.getId(), job);
            jobs.add(job);
        }
        return jobs;
    }

    @Override
    public List<WebParseJobVO> listParseJobs() {
        return new ArrayList<>(parseJobs.values());
    }

    @Override
    public void cancelParseJob(String jobId) {
        find(parseJobs, jobId, "解析任务").setStatus(CANCELED);
    }

    @Override
    public void retryParseJob(String jobId) {
        find(parseJobs, jobId, "解析任务").setStatus(WAITING);
    }

    @Override
    public void clearParseJobs() {
        parseJobs.clear();
    }

    @Override
    public void pause(Integer id) {
        find(downloads, id, "下载任务").setStatus(PAUSED);
    }

    @Override
    public void cancel(Integer id) {
        find(downloads, id, "下载任务").setStatus(CANCELED);
    }

    @Override
    public void retry(Integer id) {
        find(downloads, id, "下载任务").setStatus(WAITING);
    }

    @Override
    public void retryExtract(Integer id) {
        find(downloads, id, "下载任务").setStatus(WAITING);
    }

    @Override
    public void delete(Integer id) {
        downloads.remove(find(downloads, id, "下载任务").getId());
    }

    /**
     * Finds the item only to log its URL; no file is opened, and an unknown id still throws as the
     * other item calls do.
     */
    @Override
    public void openFile(Integer id) {
        log.info("would open {}", find(downloads, id, "下载任务").getUrl());
    }

    @Override
    public void pauseAll() {
        changeStatus(Set.of(WAITING, DOWNLOADING), PAUSED);
    }

    @Override
    public void cancelAll() {
        changeStatus(Set.of(WAITING, DOWNLOADING, PAUSED), CANCELED);
    }

    @Override
    public void retryAll() {
        changeStatus(Set.of(PAUSED, CANCELED, FAILED), WAITING);
    }

    @Override
    public void clearFinished() {
        downloads.values().removeIf(item -> FINISHED.equals(item.getStatus()));
    }

    @Override
    public void clearFailed() {
        downloads.values().removeIf(item -> FAILED.equals(item.getStatus()));
    }

    @Override
    public void clearAllExceptDownloading() {
        downloads.values().removeIf(item -> !DOWNLOADING.equals(item.getStatus()));
    }

    /**
     * Like openTempDir below, this only logs the folder it would open.
     */
    @Override
    public void openSaveDir() {
        log.info("would open {}", ConfigUtil.getInstance().getSaveFilePath());
    }

    @Override
    public void openTempDir() {
        log.info("would open {}", sharedSettings.getTempFileDir());
    }

    @Override
    public WebSharedSettingsVO getSharedSettings() {
        return sharedSettings;
    }

    @Override
    public void updateSharedSettings(WebSharedSettingsVO settings) {
        sharedSettings = settings;
        if (StrUtil.isNotBlank(settings.getSaveFilePath())) {
            ConfigUtil.getInstance().setSaveFilePath(settings.getSaveFilePath());
        }
    }

    @Override
    public WebNotifySettingsVO getNotifySettings() {
        return notifySettings;
    }

    @Override
    public void updateNotifySettings(WebNotifySettingsVO settings) {
        notifySettings = settings;
    }

    /**
     * Sends nothing: answers whether the draft holds the target's key or webhook.
     */
    @Override
    public boolean testNotify(String target, WebNotifySettingsVO draft) {
        Function<WebNotifySettingsVO, String> key = NOTIFY_KEYS.get(target);
        return key != null && draft != null && StrUtil.isNotBlank(key.apply(draft));
    }

    @Override
    public List<WebCookieItemVO> listCookies() {
        return new ArrayList<>(cookies.values());
    }

    @Override
    public void saveCookie(String url, String cookie) {
        String host = StrUtil.blankToDefault(URI.create(url.trim()).getHost(), url.trim());
        cookies.put(host, new WebCookieItemVO().setHost(host).setCookie(cookie));
    }

    @Override
    public void deleteCookie(String host) {
        cookies.remove(host);
    }

    @Override
    public void clearAllCookies() {
        cookies.clear();
    }

    @Override
    public WebMonitorSettingsVO getMonitorSettings() {
        return monitorSettings;
    }

    @Override
    public void updateMonitorSettings(WebMonitorSettingsVO settings) {
        monitorSettings = settings;
    }

    @Override
    public List<WebMonitorHistoryVO> listMonitorHistory() {
        return List.copyOf(monitorHistory);
    }

    @Override
    public void clearMonitorHistory() {
        monitorHistory.clear();
    }

    @Override
    public WebStatusVO getWebSettings() {
        return ObdavexWebService.getInstance().currentStatus();
    }

    @Override
    public void updateWebSettings(WebStatusVO settings) {
        ConfigUtil.getInstance().setWebServerEnabled(settings.isEnabled())
                .setWebServerPort(settings.getPort())
                .setWebServerLanAccess(settings.isLanAccess());
        ObdavexWebService.getInstance().refresh();
    }

    @Override
    public void startWebServer() {
        ConfigUtil.getInstance().setWebServerEnabled(true);
        ObdavexWebService.getInstance().refresh();
    }

    @Override
    public void stopWebServer() {
        ConfigUtil.getInstance().setWebServerEnabled(false);
        ObdavexWebService.getInstance().refresh();
    }

    /**
     * Reads the page once and keeps up to maxCount of its links, in page order, as the items.
     */
    @Override
    public WebUserPageSessionVO startUserPageExtract(WebUserPageExtractRequestVO request) {
        String url = request.getUrl();
        int maxCount = request.getMaxCount() == null ? DEFAULT_MAX_COUNT : request.getMaxCount();
        List<String> links = ReUtil.findAll("href\\s*=\\s*[\"']([^\"'#]+)[\"']", HttpUtil.get(url), 1).stream()
                .map(href -> URLUtil.completeUrl(url, href)).distinct().limit(maxCount)
                .collect(Collectors.toList());
        WebUserPageSessionVO session = new WebUserPageSessionVO().setSessionId(IdUtil.fastSimpleUUID())
                .setUrl(url).setStatus("EXTRACTED").setItems(links);
        userPageSessions.put(session.getSessionId(), session);
        currentUserPage = session;
        String historyId = IdUtil.fastSimpleUUID();
        userPageHistory.put(historyId, new WebUserPageHistoryVO().setId(historyId).setUrl(url));
        return session;
    }

    @Override
    public WebUserPageSessionVO currentUserPageSession() {
        return currentUserPage;
    }

    @Override
    public WebUserPageSessionVO getUserPageSession(String sessionId) {
        return find(userPageSessions, sessionId, "主页会话");
    }

    @Override
    public void loadMoreUserPage(String sessionId) {
        getUserPageSession(sessionId).setStatus("LOADING_MORE");
    }

    @Override
    public void stopUserPageLoadMore(String sessionId) {
        getUserPageSession(sessionId).setStatus("STOPPED");
    }

    @Override
    public void resetUserPageExtract(String sessionId) {
        getUserPageSession(sessionId).setStatus("RESET").setItems(new ArrayList<>());
    }

    @Override
    public List<WebParseJobVO> downloadUserPageItems(String sessionId, WebUserPageDownloadRequestVO request) {
        List<String> items = getUserPageSession(sessionId).getItems();
        List<String> chosen = Boolean.TRUE.equals(request.getAll()) ? items
                : request.getIndexes().stream().map(items::get).collect(Collectors.toList());
        return parseAndDownload(BeanUtil.copyProperties(request, WebParseRequestVO.class), chosen);
    }

    @Override
    public List<WebUserPageHistoryVO> listUserPageHistory() {
        return new ArrayList<>(userPageHistory.values());
    }

    @Override
    public void updateUserPageHistoryRemark(String id, String remark) {
        find(userPageHistory, id, "主页记录").setRemark(remark);
    }

    @Override
    public void deleteUserPageHistory(String id) {
        userPageHistory.remove(find(userPageHistory, id, "主页记录").getId());
    }

    @Override
    public void clearUserPageHistory() {
        userPageHistory.clear();
    }

    @Override
    public void openUserPageBrowser(String sessionId) {
        getUserPageSession(sessionId).setBrowserOpen(true);
    }

    @Override
    public void closeUserPageBrowser(String sessionId) {
        getUserPageSession(sessionId).setBrowserOpen(false);
    }

    @Override
    public void collapseUserPageBrowser(String sessionId, boolean collapsed) {
        getUserPageSession(sessionId).setCollapsed(collapsed);
    }

    @Override
    public void autoUserPageBrowser(String sessionId, boolean auto) {
        getUserPageSession(sessionId).setAuto(auto);
    }

    @Override
    public void refreshUserPageBrowser(String sessionId) {
        getUserPageSession(sessionId).setStatus("REFRESHED");
    }

    /**
     * No browser runs here: the snapshot is a blank PNG of the last input's view size.
     */
    @Override
    public byte[] snapshotUserPageBrowser(String sessionId) {
        WebUserPageSessionVO session = getUserPageSession(sessionId);
        BufferedImage image = new BufferedImage(ObjectUtil.defaultIfNull(session.getViewWidth(), 1280),
                ObjectUtil.defaultIfNull(session.getViewHeight(), 720), BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void inputUserPageBrowser(String sessionId, WebUserPageBrowserInputVO input) {
        WebUserPageSessionVO session = getUserPageSession(sessionId);
        if (input.getViewWidth() != null && input.getViewHeight() != null) {
            session.setViewWidth(input.getViewWidth()).setViewHeight(input.getViewHeight());
        }
    }

    @Override
    public WebAccountVO getAccount() {
        return new WebAccountVO().setLoggedIn(false).setMessage("未登录");
    }

    @Override
    public void loginAccount(String username, String password) throws Exception {
        throw accountUnavailable();
    }

    /**
     * Does nothing, since this stub never logs an account in.
     */
    @Override
    public void logoutAccount() {
    }

    @Override
    public void sendAccountVerCode(String mobile) throws Exception {
        throw accountUnavailable();
    }

    @Override
    public void changeAccountPassword(String oldPassword, String newPassword, String code) throws Exception {
        throw accountUnavailable();
    }

    private static Exception accountUnavailable() {
        return new Exception("账号服务在此不可用");
    }

    private void recordMonitored(String url) {
        if (Boolean.TRUE.equals(monitorSettings.getEnabled())) {
            monitorHistory.add(new WebMonitorHistoryVO().setUrl(url).setTime(DateUtil.now()));
        }
    }

    private void changeStatus(Set<String> from, String to) {
        synchronized (downloads) {
            downloads.values().stream().filter(item -> from.contains(item.getStatus()))
                    .forEach(item -> item.setStatus(to));
        }
    }

    private static <K, V> V find(Map<K, V> map, K id, String what) {
        V value = map.get(id);
        if (value == null) {
            throw new IllegalArgumentException(what + "不存在：" + id);
        }
        return value;
    }
}
