/*
 * Holds monitor settings; every field is a boxed or reference type, so each stays null until set,
 * and Lombok setters chain.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebMonitorSettingsVO {
    private Boolean enabled;
    private String host;
    private Integer port;
    private String callbackPath;
    private String callbackUrl;
    private String callbackSecret;
    private String authHeader;
    private Boolean autoDownload;
    private Boolean running;
    private String help;
}
