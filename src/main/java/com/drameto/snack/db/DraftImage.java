/*
 * Maps a row of the draftimage table with picture paths.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "draftimage")
public class DraftImage {
    @DatabaseField
    public String url;

    @DatabaseField
    public String editpic;

    @DatabaseField
    public String originpic;

    @DatabaseField
    public String name = "";

    @DatabaseField
    public int icon;

    @DatabaseField
    public int page;

    /**
     * Generated key. ORMLite treats 0 on a new object as unset and fills in the assigned value on
     * create.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * isSel starts true for new objects.
     */
    @DatabaseField
    public boolean isSel = true;
}
