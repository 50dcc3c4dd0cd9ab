/*
 * Holds web server status flags, addresses and disk figures; Lombok generates the accessors, and
 * its chained setters return the object itself.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebStatusVO {

    private boolean enabled;
    private boolean running;
    private boolean lanAccess;
    private String host;
    private int port;
    private String url;
    private String lanUrl;
    private String saveFilePath;
    private String availDisk;
    private String diskSize;
}
