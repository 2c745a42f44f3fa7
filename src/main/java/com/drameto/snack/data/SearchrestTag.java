/*
 * Serializable pair of a tag name and its restaurant count.
 */
package com.drameto.snack.data;

import java.io.Serializable;

public class SearchrestTag implements Serializable {
    public String tagname;
    public int restcount;
}
