/*
 * ORMLite entity for the pending_friends table, holding one friend request: the requester's
 * profile fields and the message sent with it.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "pending_friends")
public class PendingFriend implements Serializable {
    /**
     * Plain id primary key, not generated, so the caller must set it before the row is created;
     * two rows cannot share an id.
     */
    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField
    public Integer ownerId;
    @DatabaseField
    public Integer reqId;
    @DatabaseField
    public Integer uid;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String pinyin;
    @DatabaseField
    public Integer userexp=1;
    @DatabaseField
    public Integer usergender=0;


    @DatabaseField
    public String msg;
}
