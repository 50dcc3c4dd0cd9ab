/*
 * Describes one browser input event: an action name plus optional pointer, scroll, text and key
 * fields, with chained Lombok setters.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebUserPageBrowserInputVO {
    private String action;

    private Integer x;
    private Integer y;
    private Integer viewWidth;
    private Integer viewHeight;
    private Integer deltaY;
    private Integer deltaX;
    private String text;

    private String button;
    private Integer buttons;
    private Integer clickCount;
    private String key;
    private String code;
    /**
     * Modifier flags are boxed Booleans, so an unset flag stays null rather than false.
     */
    private Boolean shift;
    private Boolean ctrl;
    private Boolean alt;
    private Boolean meta;
    private Boolean collapsed;
    private Boolean auto;
}
