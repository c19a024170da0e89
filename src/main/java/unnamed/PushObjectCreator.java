/*
 * Parcelable factory for PushObject: each object is read back through PushObject's Parcel
 * constructor, and newArray returns an array of nulls of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import ir.alletix.PushObject;

/**
 * Rebuilds a PushObject from a Parcel.
 */
public class PushObjectCreator implements Parcelable.Creator<PushObject> {

    @Override
    public PushObject createFromParcel(Parcel source) {
        return new PushObject(source);
    }

    @Override
    public PushObject[] newArray(int size) {
        return new PushObject[size];
    }
}
