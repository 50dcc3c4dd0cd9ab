/*
 * Exercises the file routes over HTTP under the temporary save root: listing, raw download, path
 * checks and deletion. These include a symlink that points to a directory outside the save root.
 * It also checks how mimeOf picks a content type for extensions the system probe does not know.
 */
package com.obdavex.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebFileManagerTest {

    @TempDir
    Path saveDir;

    @TempDir
    Path outside;

    @Test
    void listsServesAndDeletesSavedFiles() throws IOException {
        WebTestSupport.start(saveDir);
        Files.createDirectories(saveDir.resolve("clips/sub"));
        Files.write(saveDir.resolve("clips/b.mp4"), new byte[] {1, 2, 3});
        Files.writeString(saveDir.resolve("clips/A.srt"), "1\n");
        // A symbolic link from inside the save root to a directory outside it.
        Files.createSymbolicLink(saveDir.resolve("clips/link"), outside);

        JSONObject list = JSONUtil.parseObj(WebTestSupport.get("/api/files?path=clips").execute().body());
        JSONArray items = list.getJSONArray("items");
        assertEquals("", list.getStr("parentPath"));
        // The listing puts the folder before the files, and the symlink does not appear among the
        // three items.
        assertEquals(List.of("sub", "A.srt", "b.mp4"), items.stream().map(i -> ((JSONObject) i).getStr("name")).toList());
        assertEquals(List.of("folder", "subtitle", "video"), items.stream().map(i -> ((JSONObject) i).getStr("kind")).toList());
        // A folder counts as size 0, so the total of "5 B" is the two files' 2 and 3 bytes.
        assertEquals(List.of(0L, 2L, 3L), items.stream().map(i -> ((JSONObject) i).getLong("size")).toList());
        assertEquals("5 B", list.getStr("totalSizeText"));

        HttpResponse raw = WebTestSupport.get("/api/files/raw?path=clips/b.mp4").execute();
        assertEquals("video/mp4", raw.header("Content-Type"));
        assertArrayEquals(new byte[] {1, 2, 3}, raw.bodyBytes());

        // A path that climbs above the save root is rejected with 400.
        assertEquals(400, WebTestSupport.get("/api/files?path=../").execute().getStatus());
        assertEquals(200, WebTestSupport.post("/api/files/delete", Map.of("path", "clips/A.srt")).execute().getStatus());
        assertFalse(Files.exists(saveDir.resolve("clips/A.srt")));
        Files.writeString(outside.resolve("kept.txt"), "1");
        // Deleting clips removes it and its contents, but the file in the linked outside directory
        // survives.
        assertEquals(200, WebTestSupport.post("/api/files/delete", Map.of("path", "clips")).execute().getStatus());
        assertEquals(List.of(false, true), List.of(Files.exists(saveDir.resolve("clips")), Files.exists(outside.resolve("kept.txt"))));
        // The save root itself cannot be deleted; the 400 carries this message.
        HttpResponse root = WebTestSupport.post("/api/files/delete", Map.of("path", "/")).execute();
        assertEquals(400, root.getStatus());
        assertEquals("不能删除保存根目录", JSONUtil.parseObj(root.body()).getStr("message"));
    }

    @Test
    void mimeOfFallsBackToTheExtensionTableWhereTheProbeGivesNothing() {
        // The extension's case does not matter: mkv maps to video/mp4, lrc to UTF-8 plain text,
        // and an unknown extension to octet-stream.
        assertEquals("video/mp4", WebFileManager.mimeOf(new File("a.MKV")));
        assertEquals("audio/wma", WebFileManager.mimeOf(new File("a.WMA")));
        assertEquals("text/plain; charset=utf-8", WebFileManager.mimeOf(new File("a.lrc")));
        assertEquals("application/octet-stream", WebFileManager.mimeOf(new File("a.qqq")));
    }
}
