/*
 * Maps a row of the cards table, including a list of photos.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "cards")
public class Card implements Serializable {
    @DatabaseField
    public Integer uid;
    @DatabaseField
    public String nickname;
    @DatabaseField
    public String avatar;
    @DatabaseField
    public String namecardImage;
    /**
     * DataType.SERIALIZABLE stores the whole list as one Java-serialized blob, so Photo must stay
     * Serializable, and changing its class can stop stored rows from loading.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Photo> images = new ArrayList<Photo>();
    /**
     * Ordinary column rather than an id field, so ORMLite id-based DAO calls do not work for this
     * table.
     */
    @DatabaseField
    public Integer id;
    @DatabaseField
    public Integer type;
    @DatabaseField
    public String remark;
    @DatabaseField
    public String foodName;
    @DatabaseField
    public String ownerComment;
    @DatabaseField
    public String restaurantName;
    @DatabaseField
    public Long time;
}
