/*
 * Holds account details; Lombok generates accessors and setters that return this, allowing chained
 * field assignment.
 */
package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class WebAccountVO {
    private boolean loggedIn;
    private String username;
    private String userLevel;
    private String vipExpireTime;
    /**
     * Boxed, so null until set.
     */
    private Integer todayScore;
    private Integer shareScore;
    private String message;
}
