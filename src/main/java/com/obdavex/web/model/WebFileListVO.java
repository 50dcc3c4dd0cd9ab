/*
 * Aggregates a listing's paths, counts and entries; Lombok setters return the instance for
 * chaining.
 */
package com.obdavex.web.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebFileListVO {
    private String root;
    private String currentPath;
    private String parentPath;
    private int folderCount;
    private int fileCount;
    private String totalSizeText;
    /**
     * Starts empty, so getItems returns non-null unless null is set.
     */
    private List<WebFileItemVO> items = new ArrayList<>();
}
