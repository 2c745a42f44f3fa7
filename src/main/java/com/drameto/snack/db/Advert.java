/*
 * Maps one row of the ORMLite table "Advert". Every field is a public column that is read and
 * written directly.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Advert")
public class Advert {
    /**
     * Generated primary key: it is left null on a new object and filled in when the row is
     * created.
     */
    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String size;

    @DatabaseField
    public String url;

    @DatabaseField
    public Integer keep_time;

    @DatabaseField
    public String version;

    @DatabaseField
    public long start_time;

    @DatabaseField
    public long end_time;

    @DatabaseField
    public String path;
}
