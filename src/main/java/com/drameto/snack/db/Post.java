/*
 * ORMLite entity for the posts table, describing one food card with its poster, counters, location
 * and shop details. The row key is the generated localId, while the server's cardId is only
 * indexed, so a card can be found by cardId without that being the primary key. Four list fields
 * are written as Java-serialized blobs, one column each.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drameto.snack.data.PostTag;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "posts")
public class Post implements Serializable {
    /**
     * Indexed for lookups but not unique, so more than one row may carry the same cardId.
     */
    @DatabaseField(index = true)
    public Integer cardId;
    @DatabaseField
    public Long postAt;
    @DatabaseField
    public Integer postUserId;
    @DatabaseField
    public String postUserAvatar;
    @DatabaseField
    public String postUserNickname;
    @DatabaseField
    public Integer postgender = 0;
    @DatabaseField
    public Integer postUserexp = 1;
    @DatabaseField
    public String remark;
    @DatabaseField
    public String comment;
    @DatabaseField
    public String price;
    @DatabaseField
    public Integer desireCount = 0;
    @DatabaseField
    public Integer likeCount = 0;
    @DatabaseField
    public Boolean desired = false;
    @DatabaseField
    public Boolean like = false;
    @DatabaseField
    public Double lat;
    @DatabaseField
    public Double lng;
    @DatabaseField
    public Integer circleId;
    @DatabaseField
    public Integer createdUserId;
    @DatabaseField
    public String createdUserAvatar;
    @DatabaseField
    public String address;
    @DatabaseField
    public String restName;
    @DatabaseField
    public String poiId;
    @DatabaseField
    public String citycode;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String shareId;
    /**
     * Each list is serialized whole into one column, so its element classes must be Serializable;
     * Social and Photo declare no serialVersionUID, so changing their fields can stop rows stored
     * earlier from loading.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Social> socials = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Photo> images = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Comment> comments = new ArrayList<>();
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<PostTag> tags = new ArrayList<>();

    /**
     * The database assigns it on create, so it stays null until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    public Integer localId;
    /**
     * These defaults describe a post not made on this device and already uploaded.
     */
    @DatabaseField
    public Boolean isLocalCreated = false;
    @DatabaseField
    public Boolean uploaded=true;
    @DatabaseField
    public String recommendCategory;
    @DatabaseField
    public Integer recommendId;
    @DatabaseField
    public Integer type;
    @DatabaseField
    public String businessCardUrl;
    @DatabaseField
    public Integer item_id;
}
