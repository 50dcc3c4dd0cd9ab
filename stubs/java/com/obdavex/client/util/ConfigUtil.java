package com.obdavex.client.util;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stand-in for the desktop application's settings singleton, which is not part of this module:
 * only the settings the web module reads, held in memory and lost on exit.
 */
@Getter
@Setter
@Accessors(chain = true)
public final class ConfigUtil {

    private static final ConfigUtil INSTANCE = new ConfigUtil();

    private volatile boolean webServerEnabled;
    /**
     * 0 takes a free port when the server starts.
     */
    private volatile int webServerPort = 8899;
    private volatile boolean webServerLanAccess;
    private volatile String webServerPasswordHash;
    private volatile String saveFilePath;

    private ConfigUtil() {
    }

    public static ConfigUtil getInstance() {
        return INSTANCE;
    }
}
