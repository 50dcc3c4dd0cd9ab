/*
 * The state of one user-page extraction: its links and the status of its browser view. The
 * user-page routes return it, and the load, browser and download routes find it again by
 * sessionId.
 */
package com.obdavex.web.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebUserPageSessionVO {
    private String sessionId;
    private String url;
    private String status;
    /**
     * The page's links, in page order; WebUserPageDownloadRequestVO.indexes point into this list.
     */
    private List<String> items = new ArrayList<>();
    private boolean browserOpen;
    private boolean collapsed;
    private boolean auto;
    private Integer viewWidth;
    private Integer viewHeight;
}
