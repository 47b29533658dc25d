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
	 * Reads path, name and type in this order; the writing side must use the same order or fields
	 * end up swapped.
	 */
	public UploadFile readUploadFile(Parcel source){
		UploadFile item = new UploadFile();
		item.path = source.readString();
		item.name = source.readString();
		item.type = source.readString();
		return item;
	}
	public UploadFile[] newUploadFileArray(int size){
		return new UploadFile[size];
	}
}
