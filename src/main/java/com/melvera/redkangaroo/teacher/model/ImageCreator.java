package com.melvera.redkangaroo.teacher.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcel creator for Image. readImage fills only paths, so it must read in the order Image writes
 * them. newArray returns an array of nulls.
 */
final class ImageCreator implements Parcelable.Creator {
    ImageCreator() {
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return readImage(in);
    }

    @Override
    public Object[] newArray(int size) {
        return newImageArray(size);
    }

    public Image readImage(Parcel in) {
        Image image = new Image();
        in.readList(image.paths, ArrayList.class.getClassLoader());
        return image;
    }

    public Image[] newImageArray(int size) {
        return new Image[size];
    }
}
