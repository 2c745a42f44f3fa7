/*
 * Serializable image record with no table of its own; Post keeps lists of it in one column.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Photo implements Serializable{
	public String url;
	public String originPic;
	public int page;
	public int icon;
	public String name;
	public String saveKey;
	

}
