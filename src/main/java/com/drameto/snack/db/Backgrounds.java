/*
 * Maps a row of the backgrounds table. Its id is a plain column, not an ORMLite id field, so
 * id-based DAO calls do not work here.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "backgrounds")
public class Backgrounds implements Serializable {
    @DatabaseField
    public Integer id;
    @DatabaseField
    public Integer userId;
    @DatabaseField
    public String url;
    @DatabaseField
    public Integer priority;
}
