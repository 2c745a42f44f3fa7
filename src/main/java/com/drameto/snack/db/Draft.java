/*
 * Maps a row of the draft table holding a draft card: location, picture paths, shop details, a
 * time range, price and serialized tags.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drameto.snack.data.PostTag;

import java.util.ArrayList;

@DatabaseTable(tableName = "draft")
public class Draft {
    @DatabaseField
    public boolean isShare;

    @DatabaseField
    public String poiId;

    /**
     * lng and lat start at -1.0 rather than 0.0 for objects built in code.
     */
    @DatabaseField
    public double lng = -1.0;

    @DatabaseField
    public double lat = -1.0;

    @DatabaseField
    public boolean isLocationed;

    @DatabaseField
    public String address;

    @DatabaseField
    public String originPicPath;

    @DatabaseField
    public String uesrPicPath;

    @DatabaseField
    public String usePicPath;

    @DatabaseField
    public String sharePicPath;

    /**
     * Caller-supplied primary key, not generated, so createOrUpdate with an existing id replaces
     * that draft row.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public Integer creadCardType;

    @DatabaseField
    public String businesscard;

    @DatabaseField
    public long time;

    @DatabaseField
    public boolean isRestaurant = false;

    @DatabaseField
    public boolean showincardlist = false;

    @DatabaseField
    public String shopname;

    @DatabaseField
    public String shoptel;

    /**
     * timetype starts at -1 and cardtype at 1; staretime, endtime and price likewise start at -1.
     */
    @DatabaseField
    public int timetype = -1;

    @DatabaseField
    public int cardtype = 1;

    @DatabaseField
    public long staretime = -1;//约饭开始时间

    @DatabaseField
    public long endtime = -1;//约饭结束时间

    @DatabaseField
    public String city = null;//城市名称

    @DatabaseField
    public double price = -1;

    @DatabaseField
    public int avgprice = 0;//单价档次

    @DatabaseField
    public String cityadcode = null;//城市code

    @DatabaseField
    public String ownercomment = "";//名片备注

    @DatabaseField
    public int dateid = 0;

    /**
     * Stored as one serialized blob column, so PostTag must stay Serializable for saved drafts to
     * load.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<PostTag> tags = new ArrayList<PostTag>();
}
