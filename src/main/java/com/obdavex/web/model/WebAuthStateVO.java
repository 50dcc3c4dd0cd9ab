/*
 * Groups authentication flags with an optional nested account, using chained Lombok setters.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebAuthStateVO {
    private boolean passwordRequired;
    private boolean gateOk;
    private boolean kicked;
    private boolean loggedIn;
    /**
     * Null until set.
     */
    private WebAccountVO account;
}
