/*
 * Describes one directory-listing entry as a Lombok data object whose setters return the instance
 * for chaining.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebFileItemVO {
    private String name;
    private String path;
    private boolean directory;
    /**
     * Primitive, so it defaults to 0 when unset.
     */
    private long size;
    private String sizeText;
    private String modified;
    private String kind;
    private String kindText;
    private boolean playable;
    private boolean previewable;
}
