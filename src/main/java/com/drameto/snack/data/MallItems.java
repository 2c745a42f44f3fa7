/*
 * Serializable listing entry: thumbnail, name, id, score, remaining count and days.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class MallItems implements Serializable {
	public String  thumb;
	public String	name;
	public int    id;
	public int    score;
	public int    leftCount;
	public int    leftDay;
}
