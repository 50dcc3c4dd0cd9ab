/*
 * Holds a download request: an all flag or chosen item indexes, plus type, language, destination
 * folder and boxed option flags that stay null when unset.
 */
package com.obdavex.web.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebUserPageDownloadRequestVO {
    private Boolean all;
    private List<Integer> indexes;
    private String type;
    private String language;
    private String destDir;
    private Boolean addIndex;
    private Boolean downloadYoutubeVR;
    private Boolean mustFileMerge;
    private Boolean useFFmpeg;
}
