/*
 * Maps a row of the date_infos table. dateId is a plain int column, not an ORMLite id field, so
 * id-based DAO calls do not apply.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "date_infos")
public class DateInfo {
    @DatabaseField
    public int dateId;

    @DatabaseField
    public Integer publisherId;

    @DatabaseField
    public String nickname;

    @DatabaseField
    public String avatar;

    @DatabaseField
    public Integer payType;

    @DatabaseField
    public Integer checkStatus;

    @DatabaseField
    public String title;

    @DatabaseField
    public String restName;

    @DatabaseField
    public Integer limitType;

    /**
     * userExp, gender, publishTime and isOldDate get defaults for objects built in code; the other
     * boxed fields stay null until set.
     */
    @DatabaseField
    public Integer userExp = 1;

    @DatabaseField
    public Integer gender = 0;

    @DatabaseField
    public Integer InviteeNumber;

    @DatabaseField
    public Long publishTime = 0L;

    @DatabaseField
    public Integer Status;

    @DatabaseField
    public Integer applicantCount;

    @DatabaseField
    public Boolean isOldDate = false;
}
