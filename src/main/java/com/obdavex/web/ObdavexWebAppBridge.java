/*
 * Declares the operations the web module can ask of the application, grouped by area: the download
 * list and per-item actions keyed by an Integer id, parse jobs keyed by a String jobId, shared,
 * notify, monitor and web settings, cookies, user-page extraction sessions with their embedded
 * browser, and the account. Reads return view objects or lists of them, while most updates and
 * actions return nothing. Only the per-item download actions, the two directory openers and the
 * account actions other than getAccount declare checked exceptions, so callers must handle those
 * and need not for the rest.
 */
package com.obdavex.web;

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

import java.util.Collection;
import java.util.List;

/**
 * Web 模块访问应用功能的桥接接口。
 * The web module reaches the application only through this interface.
 * ObdavexWebService.setBridge passes the implementation on to the embedded server.
 */
public interface ObdavexWebAppBridge {

    List<WebDownloadItemVO> listDownloads();

    void parseAndDownload(String url);

    void parseAndDownload(Collection<String> urls);

    /**
     * Unlike the two overloads above, which return nothing, this one takes request options
     * alongside the URLs and returns WebParseJobVO entries for the jobs it created.
     */
    List<WebParseJobVO> parseAndDownload(WebParseRequestVO request, Collection<String> urls);

    List<WebParseJobVO> listParseJobs();

    void cancelParseJob(String jobId);

    void retryParseJob(String jobId);

    void clearParseJobs();

    void pause(Integer id) throws Exception;

    void cancel(Integer id) throws Exception;

    void retry(Integer id) throws Exception;

    void retryExtract(Integer id) throws Exception;

    void delete(Integer id) throws Exception;

    void openFile(Integer id) throws Exception;

    void pauseAll();

    void cancelAll();

    void retryAll();

    void clearFinished();

    void clearFailed();

    void clearAllExceptDownloading();

    void openSaveDir() throws Exception;

    void openTempDir() throws Exception;

    WebSharedSettingsVO getSharedSettings();

    void updateSharedSettings(WebSharedSettingsVO settings);

    WebNotifySettingsVO getNotifySettings();

    void updateNotifySettings(WebNotifySettingsVO settings);

    /**
     * The draft travels separately from the stored settings that getNotifySettings returns, and
     * the outcome comes back only as a boolean.
     */
    boolean testNotify(String target, WebNotifySettingsVO draft);

    List<WebCookieItemVO> listCookies();

    void saveCookie(String url, String cookie);

    void deleteCookie(String host);

    void clearAllCookies();

    WebMonitorSettingsVO getMonitorSettings();

    void updateMonitorSettings(WebMonitorSettingsVO settings);

    List<WebMonitorHistoryVO> listMonitorHistory();

    void clearMonitorHistory();

    WebStatusVO getWebSettings();

    void updateWebSettings(WebStatusVO settings);

    void startWebServer();

    void stopWebServer();

    /**
     * The later user-page calls take a sessionId, while currentUserPageSession needs none and
     * getUserPageSession looks one up by id.
     */
    WebUserPageSessionVO startUserPageExtract(WebUserPageExtractRequestVO request);

    WebUserPageSessionVO currentUserPageSession();

    WebUserPageSessionVO getUserPageSession(String sessionId);

    void loadMoreUserPage(String sessionId);

    void stopUserPageLoadMore(String sessionId);

    void resetUserPageExtract(String sessionId);

    List<WebParseJobVO> downloadUserPageItems(String sessionId, WebUserPageDownloadRequestVO request);

    List<WebUserPageHistoryVO> listUserPageHistory();

    void updateUserPageHistoryRemark(String id, String remark);

    void deleteUserPageHistory(String id);

    void clearUserPageHistory();

    void openUserPageBrowser(String sessionId);

    void closeUserPageBrowser(String sessionId);

    void collapseUserPageBrowser(String sessionId, boolean collapsed);

    void autoUserPageBrowser(String sessionId, boolean auto);

    void refreshUserPageBrowser(String sessionId);

    /**
     * Returns raw bytes rather than a view object; their format is up to the implementation.
     */
    byte[] snapshotUserPageBrowser(String sessionId);

    void inputUserPageBrowser(String sessionId, WebUserPageBrowserInputVO input);

    WebAccountVO getAccount();

    void loginAccount(String username, String password) throws Exception;

    void logoutAccount() throws Exception;

    void sendAccountVerCode(String mobile) throws Exception;

    void changeAccountPassword(String oldPassword, String newPassword, String code) throws Exception;
}
