/*
 * Groups one bucket's images with its name, count and timestamp.
 */
package com.drameto.snack.album;

import java.util.ArrayList;

public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public long lastModified;
	public ArrayList<ImageItem> imageList;
}
