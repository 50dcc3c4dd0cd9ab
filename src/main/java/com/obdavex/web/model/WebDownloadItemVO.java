/*
 * One download's id, URL and status, as the download list returns them.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebDownloadItemVO {
    private Integer id;
    private String url;
    private String status;
}
