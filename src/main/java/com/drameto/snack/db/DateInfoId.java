/*
 * Maps a row of date_info_ids: an id, an order value and a list name, with no ORMLite id field.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "date_info_ids")
public class DateInfoId implements Serializable {
    @DatabaseField
    public Integer id;
    @DatabaseField
    public Integer order;
    @DatabaseField
    public String listName;
}
