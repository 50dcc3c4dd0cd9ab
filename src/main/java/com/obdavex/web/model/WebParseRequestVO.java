/*
 * Carries one parse or download request: a single url or a list of urls for batch download, a
 * media type and optional overrides such as cookie, target directory, custom yt-dlp parameters and
 * boolean switches.
 */
package com.obdavex.web.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Lombok generates the accessors, and chained setters return this, e.g. new
 * WebParseRequestVO().setUrl(u).setType("VIDEO"); unset Boolean fields stay null, not false.
 */
@Data
@Accessors(chain = true)
public class WebParseRequestVO {

    /**
     * 需要解析的链接
     */
    private String url;

    /**
     * 批量下载的多个链接
     */
    private List<String> urls;

    /**
     * 新标题
     */
    private String newTitle;

    /**
     * 解析类型, VIDEO：视频，AUDIO：音频，IMAGE：无损
     */
    private String type;

    /**
     * 媒体语言
     */
    private String language;

    /**
     * 解析也可以直接提交cookie
     */
    private String cookie;

    /**
     * 指定解析后下载到哪个目录
     */
    private String destDir;

    /**
     * 指定yt-dlp命令的自定义参数
     */
    private String ytdlpParam;

    /**
     * 作者
     */
    private String author;

    /**
     * 是否手动选择下载视频的质量
     */
    private Boolean selectQuality;

    /**
     * 是否下载 YouTube VR视频
     */
    private Boolean downloadYoutubeVR;

    /**
     * 是否必须最后强制需要文件合并
     */
    private Boolean mustFileMerge;

    /**
     * B站投稿作品是否使用非加密链接
     */
    private Boolean bilibiliUseNotEncrytLink;

    /**
     * 是否不使用cookie下载内容
     */
    private Boolean notUseCookie;

    /**
     * 是否使用ffmpeg下载内容
     */
    private Boolean useFFmpeg;
}
