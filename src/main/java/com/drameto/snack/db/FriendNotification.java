/*
 * Maps a row of the friend_notification table: sender profile, message text, time and two flags,
 * with no ORMLite id field.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "friend_notification")
public class FriendNotification implements Serializable {
    @DatabaseField
    public String phone;

    @DatabaseField
    public String nickname;

    @DatabaseField
    public String avatar;

    @DatabaseField
    public String msg;

    @DatabaseField
    public Integer uid;

    /**
     * userExp, gender and time start at 1, 0 and 0L for objects built in code.
     */
    @DatabaseField
    public Integer userExp = 1;

    @DatabaseField
    public Integer gender = 0;

    @DatabaseField
    public Long time = 0L;

    @DatabaseField
    public Boolean read = false;//是否已读

    @DatabaseField
    public Boolean isInviteFriend = false;//是否是邀请好友
}
