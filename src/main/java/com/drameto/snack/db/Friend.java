/*
 * Maps a row of the friends table: one user's profile fields plus an ownerid column.
 */
package com.drameto.snack.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "friends")
public class Friend
{
	/**
	 * Generated key, separate from the userid column.
	 */
	@DatabaseField(generatedId = true)
	public int _id;

	@DatabaseField
	public String phone;

	@DatabaseField
	public String nickname;

	@DatabaseField
	public String remark;

	@DatabaseField
	public int userid;

	@DatabaseField
	public String namepinyin;
	
	@DatabaseField
	public String note;
	
	@DatabaseField
	public String avatar;
	
	/**
	 * userexp defaults to 1 and usergender to 0 for objects built in code.
	 */
	@DatabaseField
	public Integer userexp = 1;

	@DatabaseField
	public Integer usergender = 0;

	@DatabaseField
	public int ownerid;
}
