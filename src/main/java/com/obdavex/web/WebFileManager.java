/*
 * Lists, resolves, deletes and types files under the save directory set in ConfigUtil. list,
 * delete and resolve each call saveRoot again, so a changed setting applies on the next call. Each
 * path string they take passes through normalizeRelative, then canonicalization, then insideRoot
 * before any file is touched. Listing turns each child into a WebFileItemVO whose kind and
 * playable or previewable flags come from the extension sets. mimeOf maps the same extensions to
 * content types when the platform probe gives none.
 */
package com.obdavex.web;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.file.PathUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.web.model.WebFileItemVO;
import com.obdavex.web.model.WebFileListVO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Web 端文件浏览与管理。
 * 所有路径都限制在飞羽配置的保存目录内，禁止通过相对路径访问越界目录。
 */
public final class WebFileManager {

    /**
     * These sets are matched against extOf output, which is lowercased, so entries must be
     * lowercase; the four kind sets share no entry.
     */
    private static final Set<String> VIDEO_EXT = Set.of(
            "mp4", "webm", "mkv", "avi", "mov", "flv", "m4v", "ts", "m3u8", "wmv", "mpeg", "mpg", "ogv");
    private static final Set<String> AUDIO_EXT = Set.of(
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "opus", "wma");
    private static final Set<String> IMAGE_EXT = Set.of(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg");
    private static final Set<String> SUBTITLE_EXT = Set.of("srt", "ass", "ssa", "vtt", "lrc");
    /**
     * Drives only the playable flag and cuts across the video and audio sets: mkv or wma still get
     * a video or audio kind but are not marked playable.
     */
    private static final Set<String> PLAYABLE_EXT = Set.of(
            "mp4", "webm", "ogg", "ogv", "mp3", "wav", "m4a", "aac", "flac", "m4v");

    private WebFileManager() {
    }

    /**
     * Canonicalizes the configured path so later prefix checks compare like with like. A blank,
     * missing or non-directory setting raises IllegalArgumentException, and getCanonicalFile
     * itself may raise IOException.
     */
    public static File saveRoot() throws IOException {
        ConfigUtil cfg = ConfigUtil.getInstance();
        String root = cfg.getSaveFilePath();
        if (StrUtil.isBlank(root)) {
            throw new IllegalArgumentException("未配置保存目录");
        }
        File rootFile = new File(root).getCanonicalFile();
        if (!rootFile.exists()) {
            throw new IllegalArgumentException("保存目录不存在：" + rootFile.getAbsolutePath());
        }
        if (!rootFile.isDirectory()) {
            throw new IllegalArgumentException("保存路径不是目录：" + rootFile.getAbsolutePath());
        }
        return rootFile;
    }

    public static File resolve(String relativePath) throws IOException {
        File root = saveRoot();
        String relative = normalizeRelative(relativePath);
        File target = StrUtil.isBlank(relative) ? root : new File(root, relative.replace('/', File.separatorChar));
        // Canonicalizing before the check collapses dot segments and follows links. With root
        // /data/save, the input a/../../etc resolves to /data/etc and is rejected.
        File canonical = target.getCanonicalFile();
        if (!insideRoot(root, canonical)) {
            throw new IllegalArgumentException("非法路径");
        }
        return canonical;
    }

    /**
     * Returns the root as an empty string and anything below it as a slash-separated path. For
     * example, root /data/save and file /data/save/a/b.mp4 give a/b.mp4, while a file outside the
     * root raises IllegalArgumentException.
     */
    public static String toRelative(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (filePath.equals(rootPath)) {
            return "";
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (filePath.startsWith(prefix) || ignoreCaseStartsWith(filePath, prefix)) {
            String rel = filePath.substring(prefix.length());
            return rel.replace('\\', '/');
        }
        throw new IllegalArgumentException("非法路径");
    }

    public static WebFileListVO list(String relativePath) throws IOException {
        File root = saveRoot();
        File dir = resolve(relativePath);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("不是目录");
        }
        String current = toRelative(root, dir);
        // parent is null at the root and empty for an entry directly under it, so a client can
        // tell "no parent" from "root is the parent"; a/b gives a.
        String parent = StrUtil.isBlank(current) ? null : parentOf(current);
        // listFiles returns null on an I/O error, which here yields an empty listing rather than
        // an error.
        File[] children = dir.listFiles();
        List<WebFileItemVO> items = new ArrayList<>();
        int folderCount = 0;
        int fileCount = 0;
        long totalSize = 0;
        if (children != null) {
            // 目录在前，同类按名称忽略大小写排序
            Arrays.sort(children, Comparator
                    .comparing((File f) -> !f.isDirectory())
                    .thenComparing(f -> StrUtil.blankToDefault(f.getName(), ""), String.CASE_INSENSITIVE_ORDER));
            for (File child : children) {
                // 指向保存目录之外的链接不列出
                if (!insideRoot(root, child)) {
                    continue;
                }
                WebFileItemVO item = toItem(root, child);
                items.add(item);
                if (item.isDirectory()) {
                    folderCount++;
                } else {
                    fileCount++;
                    // Only files add to the total, and Math.max keeps a negative size from
                    // lowering it.
                    totalSize += Math.max(0L, item.getSize());
                }
            }
        }
        return new WebFileListVO()
                .setRoot(root.getAbsolutePath())
                .setCurrentPath(current)
                .setParentPath(parent)
                .setFolderCount(folderCount)
                .setFileCount(fileCount)
                .setTotalSizeText(FileUtil.readableFileSize(totalSize))
                .setItems(items);
    }

    public static void delete(String relativePath) throws IOException {
        File root = saveRoot();
        File target = resolve(relativePath);
        // Both sides are canonical, so inputs such as an empty string, '.' or 'a/..' all resolve
        // to the root and are refused here.
        if (target.equals(root)) {
            throw new IllegalArgumentException("不能删除保存根目录");
        }
        if (!target.exists()) {
            throw new IllegalArgumentException("文件不存在");
        }
        // Directories are removed recursively, without following links inside them, and files
        // singly. An error is raised only if the target still exists, so a file that vanished
        // meanwhile counts as deleted.
        boolean ok = target.isDirectory() ? PathUtil.del(target.toPath()) : target.delete();
        if (!ok && target.exists()) {
            throw new IllegalArgumentException("删除失败，文件可能正在使用");
        }
    }

    public static String mimeOf(File file) {
        if (file == null || file.isDirectory()) {
            return "application/octet-stream";
        }
        try {
            // The platform probe wins when it answers, and its result varies by OS. An exception
            // or a blank answer falls through to the extension table below.
            String type = Files.probeContentType(file.toPath());
            if (StrUtil.isNotBlank(type)) {
                return type;
            }
        } catch (Exception ignored) {
        }
        String ext = extOf(file.getName());
        if (VIDEO_EXT.contains(ext)) {
            // Only webm and ogv keep their own subtype; any other video extension, such as mkv, is
            // reported as video/mp4.
            return "webm".equals(ext) || "ogv".equals(ext) ? "video/" + ext : "video/mp4";
        }
        if (AUDIO_EXT.contains(ext)) {
            if ("mp3".equals(ext)) {
                return "audio/mpeg";
            }
            if ("wav".equals(ext)) {
                return "audio/wav";
            }
            if ("ogg".equals(ext) || "opus".equals(ext)) {
                return "audio/ogg";
            }
            if ("m4a".equals(ext) || "aac".equals(ext)) {
                return "audio/mp4";
            }
            return "audio/" + ext;
        }
        if (IMAGE_EXT.contains(ext)) {
            if ("jpg".equals(ext) || "jpeg".equals(ext)) {
                return "image/jpeg";
            }
            if ("svg".equals(ext)) {
                return "image/svg+xml";
            }
            return "image/" + ext;
        }
        // Text and subtitle files are served as UTF-8 text. Anything else, including a file with
        // no extension, ends as application/octet-stream.
        if ("txt".equals(ext) || SUBTITLE_EXT.contains(ext)) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static WebFileItemVO toItem(File root, File file) throws IOException {
        // Folders are checked before extensions, so a directory named clip.mp4 is still a folder.
        boolean directory = file.isDirectory();
        String ext = extOf(file.getName());
        String kind;
        String kindText;
        if (directory) {
            kind = "folder";
            kindText = "文件夹";
        } else if (VIDEO_EXT.contains(ext)) {
            kind = "video";
            kindText = "视频";
        } else if (AUDIO_EXT.contains(ext)) {
            kind = "audio";
            kindText = "音频";
        } else if (IMAGE_EXT.contains(ext)) {
            kind = "image";
            kindText = "图片";
        } else if (SUBTITLE_EXT.contains(ext)) {
            kind = "subtitle";
            kindText = "字幕";
        } else {
            kind = "other";
            kindText = "文件";
        }
        // Folders report size 0 and a '-' size text instead of File.length, whose value for a
        // directory is unspecified.
        long size = directory ? 0L : file.length();
        return new WebFileItemVO()
                .setName(file.getName())
                .setPath(toRelative(root, file))
                .setDirectory(directory)
                .setSize(size)
                .setSizeText(directory ? "-" : FileUtil.readableFileSize(size))
                .setModified(DateUtil.formatDateTime(new Date(file.lastModified())))
                .setKind(kind)
                .setKindText(kindText)
                .setPlayable(!directory && PLAYABLE_EXT.contains(ext))
                .setPreviewable(!directory && IMAGE_EXT.contains(ext));
    }

    private static String normalizeRelative(String relativePath) {
        if (StrUtil.isBlank(relativePath) || ".".equals(relativePath) || "/".equals(relativePath)) {
            return "";
        }
        String value = relativePath.replace('\\', '/').trim();
        // Leading slashes are stripped so the value joins as a child of the root instead of an
        // absolute path; for example, \a\b becomes a/b.
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        // URL-like input and NUL characters are rejected outright, and dot segments are left for
        // resolve to settle.
        if (value.contains("://") || value.contains("\0")) {
            throw new IllegalArgumentException("非法路径");
        }
        return value;
    }

    private static String parentOf(String relative) {
        // a/b/c gives a/b, and a name without a slash gives the empty string, meaning the root.
        int idx = relative.lastIndexOf('/');
        return idx <= 0 ? "" : relative.substring(0, idx);
    }

    private static boolean insideRoot(File root, File target) throws IOException {
        String rootPath = root.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Windows 文件系统不区分大小写
        if (File.separatorChar == '\\') {
            rootPath = rootPath.toLowerCase(Locale.ROOT);
            targetPath = targetPath.toLowerCase(Locale.ROOT);
        }
        if (targetPath.equals(rootPath)) {
            return true;
        }
        // Appending the separator keeps a sibling such as /data/save2 from passing for /data/save,
        // and a root already ending in one, such as C:\, is used as is.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private static boolean ignoreCaseStartsWith(String value, String prefix) {
        return value != null && prefix != null && value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Takes the lowercased text after the last dot. archive.tar.gz gives gz, a trailing dot or no
     * dot gives an empty string, and .bashrc gives bashrc.
     */
    private static String extOf(String name) {
        if (StrUtil.isBlank(name)) {
            return "";
        }
        int idx = name.lastIndexOf('.');
        if (idx < 0 || idx == name.length() - 1) {
            return "";
        }
        return name.substring(idx + 1).toLowerCase(Locale.ROOT);
    }
}
