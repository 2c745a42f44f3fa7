/*
 * ORMLite entity for SearchTagsv2, keeping for each citycode a generated row id, a data count, a
 * user-changed flag and two lists stored as Java-serialized blobs.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drameto.snack.data.SearchrestTag;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName="SearchTagsv2")
public class SearchTagsv2 implements Serializable{
	@DatabaseField(generatedId=true)
	public Integer id;
	@DatabaseField
	public String citycode;
	/**
	 * The whole list is serialized into one column, so changing any element means rewriting the
	 * row.
	 */
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<SearchTag> searchtag=new ArrayList<SearchTag>();
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public ArrayList<SearchrestTag> restSort=new ArrayList<SearchrestTag>();
	@DatabaseField
	public Integer dataCount;
	@DatabaseField
	public boolean userchange=false;

}
