/*
 * A URL and its time, as the monitor history returns it.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebMonitorHistoryVO {
    private String url;
    private String time;
}
