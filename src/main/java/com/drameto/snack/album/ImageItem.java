/*
 * Holds an album picture's path and picked flag and packs both into a Parcel; the private
 * constructor must read them in the order writeToParcel writes them: the path, then the flag as 1
 * or 0.
 */
package com.drameto.snack.album;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture of the device's albums.
 */
public class ImageItem implements Parcelable {
	public String imagePath;
	public boolean isSelected = false;

	public ImageItem() {
	}

	private ImageItem(Parcel in) {
		imagePath = in.readString();
		isSelected = in.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imagePath);
		dest.writeInt(isSelected ? 1 : 0);
	}

	public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
		@Override
		public ImageItem createFromParcel(Parcel in) {
			return new ImageItem(in);
		}

		@Override
		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};
}
