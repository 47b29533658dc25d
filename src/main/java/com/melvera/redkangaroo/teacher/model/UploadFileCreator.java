package com.melvera.redkangaroo.teacher.model;

import android.os.Parcel;
import android.os.Parcelable;

final class UploadFileCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return readUploadFile(source);
	}

	@Override
	public Object[] newArray(int size) {
		return newUploadFileArray(size);
	}

	/**
	 * Reads path, fieldName and contentType in this order; the writing side must use the same order or fields
	 * end up swapped.
	 */
	public UploadFile readUploadFile(Parcel source){
		UploadFile item = new UploadFile();
		item.path = source.readString();
		item.fieldName = source.readString();
		item.contentType = source.readString();
		return item;
	}
	public UploadFile[] newUploadFileArray(int size){
		return new UploadFile[size];
	}
}
