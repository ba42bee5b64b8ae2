/*
 * Holds one recorded brush point: a position, a spot width and a revert flag. It has value
 * equality and a Parcelable form whose constructor reads the four fields in the order
 * writeToParcel writes them.
 */
package com.ixlevia.photostudio.data.cookies;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class HistoryItem implements Parcelable, Serializable {
	private static final long serialVersionUID = -4256261072144123941L;
	private float x, y;
	private float spotWidth;
	private boolean isRevert;

	public HistoryItem(Parcel in) {
		x = in.readFloat();
		y = in.readFloat();
		spotWidth = in.readFloat();
		isRevert = in.readByte() == 1;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		HistoryItem that = (HistoryItem) o;

		// Float.compare makes NaN equal to itself and tells 0.0 apart from -0.0.
		return isRevert == that.isRevert &&
				Float.compare(that.x, x) == 0 &&
				Float.compare(that.y, y) == 0 &&
				Float.compare(that.spotWidth, spotWidth) == 0;
	}

	@Override
	public int hashCode() {
		int result = (isRevert ? 1 : 0);
		// The test -0.0f != +0.0f is false, so both zeros hash to 0, which stays consistent with
		// equals.
		result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		result = 31 * result + (spotWidth != +0.0f ? Float.floatToIntBits(spotWidth) : 0);
		return result;
	}

	public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
		@Override
		public HistoryItem createFromParcel(Parcel in) {
			return new HistoryItem(in);
		}

		@Override
		public HistoryItem[] newArray(int size) {
			return new HistoryItem[size];
		}
	};

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(spotWidth);
		// The flag travels as one byte, 1 or 0, and is read back as true only for 1.
		out.writeByte(isRevert ? (byte) 1 : (byte) 0);
	}
}
