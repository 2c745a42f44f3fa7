/*
 * Plain holder for one comment: author, target, time, text, and the author's avatar and gender.
 */
package com.drameto.snack.data;

public class DateComment {
    public Integer id;
    public Integer userId;
    public Integer targetId;
    public Long time;
    public String comment;
    public String targetName;
    public String targetRemark;
    public String remark;
    public String userName;

    public String avatar;
    public Integer postgender;
}
