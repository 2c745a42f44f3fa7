/*
 * Maps a row of the contacts table: a phone entry, profile fields and four status flags.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "contacts")
public class Contact implements Serializable {
    /**
     * Generated primary key, separate from the userid and ownerid columns.
     */
    @DatabaseField(generatedId = true)
    public Integer uid;

    @DatabaseField
    public String phone;

    @DatabaseField
    public String nickname;

    @DatabaseField
    public String avatar;

    @DatabaseField
    public Integer userid;

    @DatabaseField
    public String contact_name;

    @DatabaseField
    public Integer ownerid;

    /**
     * The four flags start false on new objects. Because they are boxed Booleans, a row can still
     * load them as null from a null column.
     */
    @DatabaseField
    public Boolean uploaded = false;

    @DatabaseField
    public Boolean added = false;

    @DatabaseField
    public Boolean requested = false;

    @DatabaseField
    public Boolean invited = false;
}
