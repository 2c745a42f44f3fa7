/*
 * Serializable plain record of a comment: author fields, text, time, and the target user's id,
 * name and remark.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Comment implements Serializable {
    public Integer id;
    public Integer userId;
    public String userName;
    public String avatar;
    public Integer userExp;
    public String remark;
    public Long time;
    public String comment;
    public Integer targetId;
    public String targetName;
    public String targetRemark;
}
