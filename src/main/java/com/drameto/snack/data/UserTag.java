/*
 * Serializable tag with source, kind, type and name strings.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class UserTag implements Serializable {
	public String source;
	public String kind;
	public String tagtype;
	public String name;
}
