/*
 * ORMLite entity for the messages table: each row holds one message as raw JSON text, its time,
 * and two separate read flags that both start false.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "messages")
public class Message implements Serializable {
    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField
    public String json;


    @DatabaseField
    public Boolean isFriendRead = false;

    @DatabaseField
    public Boolean isMessageBoxRead = false;

    @DatabaseField
    public Long time;
}
