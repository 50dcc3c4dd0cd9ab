/*
 * A host and its cookie, as sent back by the cookie list route.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebCookieItemVO {
    private String host;
    private String cookie;
}
