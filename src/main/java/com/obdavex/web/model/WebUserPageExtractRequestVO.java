/*
 * Mutable request bean whose Lombok-generated setters return this, so calls can chain.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebUserPageExtractRequestVO {
    private String url;
    /**
     * Boxed, so an unset count stays null instead of zero.
     */
    private Integer maxCount;
    private String type;
    private String extractMethod;

}
