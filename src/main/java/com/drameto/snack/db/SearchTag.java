/*
 * ORMLite entity for one search tag with its name, order and selected state; rows start as new,
 * and no column is the key.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="SearchTag")
public class SearchTag implements Serializable{
	@DatabaseField
	public Integer id;
	@DatabaseField
	public String  name;
	@DatabaseField
	public Integer orderId;
	@DatabaseField
	public Integer selected;
	@DatabaseField
	public boolean isnew=true;

}
