/*
 * A user-page history entry: its id, URL and editable remark.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebUserPageHistoryVO {
    private String id;
    private String url;
    private String remark;
}
