/*
 * Drives each group of bridge routes over HTTP against a server that WebTestSupport starts before
 * every test with a fresh temporary save directory. Each test calls routes in order and checks the
 * JSON the later reads return. The object and array helpers run a request and parse its body
 * without checking the status.
 */
package com.obdavex.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObdavexWebAppBridgeRoutesTest {

    @TempDir
    Path saveDir;

    @BeforeEach
    void start() {
        WebTestSupport.start(saveDir);
    }

    @Test
    void downloadsAreAddedActedOnByIdAndInBulk() {
        // Two downloads are added in order; the one with id 1, the first URL, is then deleted, and
        // pauseAll pauses what is left.
        WebTestSupport.post("/api/downloads/add", Map.of("urls", List.of("https://a.test/1", "https://a.test/2"))).execute();
        WebTestSupport.post("/api/downloads/delete", Map.of("id", 1)).execute();
        WebTestSupport.post("/api/downloads/pauseAll", Map.of()).execute();
        JSONArray downloads = array(WebTestSupport.get("/api/downloads"));
        assertEquals(1, downloads.size());
        assertEquals("https://a.test/2", downloads.getJSONObject(0).getStr("url"));
        // Only the second URL remains, and pauseAll has changed its status to PAUSED.
        assertEquals("PAUSED", downloads.getJSONObject(0).getStr("status"));

        HttpResponse unknown = WebTestSupport.post("/api/downloads/pause", Map.of("id", 99)).execute();
        // The status is not checked here, only that an unknown id gives this message.
        assertEquals("下载任务不存在：99", JSONUtil.parseObj(unknown.body()).getStr("message"));
    }

    @Test
    void parseRequestMakesOneJobPerUrl() {
        // One job per URL, each carrying the request's "type" field, and they come back in URL
        // order.
        JSONArray jobs = array(WebTestSupport.post("/api/parse",
                Map.of("urls", List.of("https://a.test/1", "https://a.test/2"), "type", "AUDIO")));
        assertEquals(List.of("AUDIO", "AUDIO"), jobs.stream().map(job -> ((JSONObject) job).getStr("type")).toList());
        WebTestSupport.post("/api/parse-jobs/cancel", Map.of("id", jobs.getJSONObject(1).getStr("id"))).execute();
        // Cancelling the second job leaves it in the list, marked CANCELED, until clear removes
        // every job.
        assertEquals("CANCELED", array(WebTestSupport.get("/api/parse-jobs")).getJSONObject(1).getStr("status"));
        WebTestSupport.post("/api/parse-jobs/clear", Map.of()).execute();
        assertTrue(array(WebTestSupport.get("/api/parse-jobs")).isEmpty());
    }

    @Test
    void sharedSettingsRoundTripAndMoveTheFileListing(@TempDir Path otherDir) throws IOException {
        Files.writeString(otherDir.resolve("moved.txt"), "x");
        // A single settings update both stores the theme and moves the save root, which the file
        // listing then follows.
        WebTestSupport.post("/api/settings/shared", Map.of("saveFilePath", otherDir.toString(), "theme", "dark")).execute();
        assertEquals("dark", object(WebTestSupport.get("/api/settings/shared")).getStr("theme"));
        JSONObject files = object(WebTestSupport.get("/api/files"));
        assertEquals(otherDir.toString(), files.getStr("root"));
        assertEquals("moved.txt", files.getJSONArray("items").getJSONObject(0).getStr("name"));
    }

    @Test
    void notifyTestAnswersWhetherTheDraftHoldsTheTargetsKey() {
        // The check succeeds for target bark only when the draft holds barkKey; a draft with only
        // a feishu webhook fails.
        assertTrue(object(WebTestSupport.post("/api/settings/notify/test",
                Map.of("target", "bark", "draft", Map.of("barkKey", "k")))).getBool("success"));
        assertFalse(object(WebTestSupport.post("/api/settings/notify/test",
                Map.of("target", "bark", "draft", Map.of("feishuWebhook", "w")))).getBool("success"));
    }

    @Test
    void cookiesAreSavedByUrlAndDeletedByHost() {
        // Cookies are saved under a URL and listed and deleted by host, so deleting "a.test"
        // leaves only "b.test".
        WebTestSupport.post("/api/cookies/save", Map.of("url", "https://a.test/x", "cookie", "k=1")).execute();
        WebTestSupport.post("/api/cookies/save", Map.of("url", "https://b.test/y", "cookie", "k=2")).execute();
        WebTestSupport.post("/api/cookies/delete", Map.of("host", "a.test")).execute();
        JSONArray cookies = array(WebTestSupport.get("/api/cookies"));
        assertEquals(1, cookies.size());
        assertEquals("b.test", cookies.getJSONObject(0).getStr("host"));
    }

    @Test
    void monitorHistoryRecordsUrlsOnlyWhileEnabled() {
        // Added before monitoring is enabled, so this URL must not appear in the history.
        WebTestSupport.post("/api/downloads/add", Map.of("url", "https://a.test/before")).execute();
        WebTestSupport.post("/api/settings/monitor", Map.of("enabled", true)).execute();
        WebTestSupport.post("/api/downloads/add", Map.of("urls", List.of("https://a.test/1", "https://a.test/2"))).execute();
        JSONArray history = array(WebTestSupport.get("/api/monitor/history"));
        assertEquals(List.of("https://a.test/1", "https://a.test/2"),
                history.stream().map(item -> ((JSONObject) item).getStr("url")).toList());
        WebTestSupport.post("/api/monitor/history/clear", Map.of()).execute();
        assertTrue(array(WebTestSupport.get("/api/monitor/history")).isEmpty());
    }

    @Test
    void userPageItemsAreDownloadedByIndexAndTheBrowserSnapshotIsAPng() throws IOException {
        // The page is served by this same server's raw file route; the first link is
        // root-relative, the second absolute and the third relative.
        Files.writeString(saveDir.resolve("page.html"), "<a href=\"/v/1.mp4\">1</a><a href='https://b.test/2'>2</a><a href=\"3.mp4\">3</a>");
        JSONObject session = object(WebTestSupport.post("/api/user-page/start",
                Map.of("url", WebTestSupport.url("/api/files/raw?path=page.html"), "maxCount", 2)));
        String sessionId = session.getStr("sessionId");
        assertEquals(List.of(WebTestSupport.url("/v/1.mp4"), "https://b.test/2"), session.getBeanList("items", String.class));

        // Indexes point into the session's items, and the jobs come back in the order the indexes
        // were given, [1, 0].
        JSONArray jobs = array(WebTestSupport.post("/api/user-page/download", Map.of("sessionId", sessionId, "indexes", List.of(1, 0))));
        assertEquals(List.of("https://b.test/2", WebTestSupport.url("/v/1.mp4")),
                jobs.stream().map(job -> ((JSONObject) job).getStr("url")).toList());

        // The view size is set through the browser input route before the snapshot is taken.
        WebTestSupport.post("/api/user-page/browser/input", Map.of("sessionId", sessionId, "viewWidth", 32, "viewHeight", 16)).execute();
        HttpResponse snapshot = WebTestSupport.get("/api/user-page/browser/snapshot?sessionId=" + sessionId).execute();
        assertEquals("image/png", snapshot.header("Content-Type"));
        // Checks the content type and the first four bytes of the body.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, ArrayUtil.sub(snapshot.bodyBytes(), 0, 4));
    }

    @Test
    void accountLoginAnswersTheStandInsRefusal() {
        // The bridge refuses account login with an exception other than IllegalArgumentException,
        // so handle answers 500 and passes its message through.
        HttpResponse login = WebTestSupport.post("/api/account/login", Map.of("username", "u", "password", "p")).execute();
        assertEquals(500, login.getStatus());
        assertEquals("账号服务在此不可用", JSONUtil.parseObj(login.body()).getStr("message"));
    }

    private static JSONObject object(HttpRequest request) {
        return JSONUtil.parseObj(request.execute().body());
    }

    private static JSONArray array(HttpRequest request) {
        return JSONUtil.parseArray(request.execute().body());
    }
}
