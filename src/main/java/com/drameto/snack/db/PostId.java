/*
 * ORMLite entity for post_ids: a post id with its position in a named list and the poster's
 * details. No column is marked as the key.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="post_ids")
public class PostId implements Serializable{
    @DatabaseField
    public Integer id;
    @DatabaseField
    public Integer order;
    @DatabaseField
    public Long postAt;
    @DatabaseField
    public String listName;
    @DatabaseField
    public Integer postUserId;
    @DatabaseField
    public String postUserAvatar;
    @DatabaseField
    public String postUserNickname;
}
