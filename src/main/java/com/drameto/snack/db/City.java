/*
 * Maps a row of the city table, which declares no id field.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "city")
public class City {
    @DatabaseField
    public String city_pinyin;

    @DatabaseField
    public String city_name;

    @DatabaseField
    public int type;

    @DatabaseField
    public String city_code;

    /**
     * hot_index defaults to -1, and both online flags default to false, for objects built in code.
     */
    @DatabaseField
    public Integer hot_index = -1;

    @DatabaseField
    public boolean isonline = false;

    @DatabaseField
    public boolean ispre_online = false;

    @DatabaseField
    public String online_image;

}
