/*
 * One parse job's id, URL, media type and status, as returned by the parse routes.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebParseJobVO {
    private String id;
    private String url;
    private String type;
    private String status;
}
