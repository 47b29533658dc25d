package com.melvera.redkangaroo.teacher.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file sent as one multipart part: path, fieldName and contentType, parcelled in that order.
 */
public class UploadFile implements Parcelable {
	public String path;

	public String fieldName;

	public String contentType;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(fieldName);
		dest.writeString(contentType);
	}

	@SuppressWarnings("unchecked")
	public static final Parcelable.Creator<UploadFile> CREATOR = new UploadFileCreator();
}
