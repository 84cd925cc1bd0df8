/*
 * Parcelable carrier of a progress message and value. writeToParcel and the creator's
 * parseFromParcel must use the same field order, string then int, or the values are read back
 * scrambled.
 */
package com.pridelin.wallpaper.util;

import android.os.Parcel;
import android.os.Parcelable;

public class ProgressInfo implements Parcelable{

	public String message;
	public int progress;

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, hence 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(message);
		out.writeInt(progress);
	}


	public static final Parcelable.Creator<ProgressInfo> CREATOR = new Parcelable.Creator<ProgressInfo>() {
		public ProgressInfo createFromParcel(Parcel in) {
			return parseFromParcel(in);
		}

		public ProgressInfo[] newArray(int size) {
			return createArray(size);
		}

		public ProgressInfo parseFromParcel(Parcel in){
			ProgressInfo pi = new ProgressInfo();
			pi.message = in.readString();
			pi.progress = in.readInt();
			return pi;
		}

		public ProgressInfo[] createArray(int size){
			return new ProgressInfo[size];
		}
	};


}
