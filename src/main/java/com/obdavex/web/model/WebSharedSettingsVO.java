/*
 * Holds a flat set of settings values as a mutable bean. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString over all fields. @Accessors(chain = true) makes each
 * setter return the instance, so calls chain, as in new
 * WebSharedSettingsVO().setFontSize(14).setAudioOpen(true).
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebSharedSettingsVO {

    /**
     * Every field is a boxed type, so a getter returns null for a field never set, not false or 0;
     * unboxing such a value throws.
     */
    private Boolean autoCheckUpdate;

    private Integer languageSelected;

    private Integer downloadConcurrent;

    private Integer downloadQuality;

    private Integer downloadSpeedLimitSelected;

    private Integer downloadMaxLimitTask;

    private Integer themeIndex;

    private String theme;

    private Boolean audioOpen;

    private Boolean defaultDownloadCover;

    private Boolean defaultDownloadImg;

    private Boolean defaultDownloadAudio;

    private Boolean defaultDownloadText;

    private Boolean defaultDownloadVideo;

    private Boolean useNewFileNameSanitize;

    private String saveFilePath;

    private String tempFileDir;

    private Boolean audioFirst;

    private Boolean allDownloadOneDir;

    private Boolean batchUseSingleExtractTitle;

    private Integer extractTypeSelect;

    private Boolean browserExtractSuccessAutoClose;

    private Boolean browserExtractAutoPop;

    private Boolean tsMergeFailAutoFileMerge;

    private Integer fontSize;

    private Integer visitBackendUrlSelect;

    private Boolean tencentLocalExtract;

    private Boolean messageNotify;

    private String fileNameFormat;

    private String filePathFormat;

    private Boolean openFileNameFormat;

    private Boolean openFilePathFormat;

    private Boolean autoRetryExtract;

    private Integer preferCodec;

    private Boolean monitorStatusColorful;

    private Boolean m3u8UseNM3u8DL;

    private Boolean aiyoutenPreferUseNm3u8Dl;

    private Boolean youtubePreferUseYtDlp;

    /**
     * Generated equals and hashCode compare this flag with every other field, so two instances
     * differing only in one null field are unequal.
     */
    private Boolean xiaohongshuUseNewParser;

}
