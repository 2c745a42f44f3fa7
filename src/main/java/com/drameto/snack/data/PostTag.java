/*
 * Serializable tag with type, position percentages, text, rotation flag and source.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class PostTag implements Serializable {
	public Integer type;
	public Double xPercent;
	public Double yPercent;
	public String content;
	public Boolean rotated;
	public String source;
	/**
	 * Type codes run 101 to 103; new tags start as NORMAL and unrotated.
	 */
	public static final Integer NORMAL = 101;
	public static final Integer PRICE = 102;
	public static final Integer LOCATION = 103;

	public PostTag() {
		rotated = false;
		type = NORMAL;
	}
}
