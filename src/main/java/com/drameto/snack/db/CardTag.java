/*
 * Maps a row of the cardtag table: four text columns and no id field, so ORMLite id-based DAO
 * calls do not apply.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "cardtag")
public class CardTag implements Serializable {
    @DatabaseField
    public String name;
    @DatabaseField
    public String source;
    @DatabaseField
    public String kind;
    @DatabaseField
    public String tagtype;
}
