/*
 * Maps a row of the auth_friends table.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "auth_friends")
public class AuthFriend implements Serializable {
    /**
     * Primary key supplied by the caller rather than generated, so createOrUpdate with an existing
     * id replaces that row.
     */
    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField
    public Integer uid;
    @DatabaseField
    public Integer ownerId;
}
