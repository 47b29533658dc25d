/*
 * Parcelable wrapper around a list of path strings. writeToParcel writes only the list, and the
 * CREATOR, an ImageCreator, rebuilds it on the other side. The no-argument constructor starts with
 * an empty list, while the other keeps the given list reference.
 */
package com.melvera.redkangaroo.teacher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Image implements Parcelable {
	public ArrayList<String> paths;
	
	public Image(){
		this.paths = new ArrayList<String>();
	}

	public Image(ArrayList<String> paths) {
		super();
		this.paths = paths;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.paths);
	}

	public static final Parcelable.Creator<Image> CREATOR = new ImageCreator();
}
