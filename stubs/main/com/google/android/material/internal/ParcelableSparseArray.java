// Stand-in for com.google.android.material.internal.ParcelableSparseArray (Material Components): a
// SparseArray of Parcelables that writes its keys and values to a Parcel.
package com.google.android.material.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * No CREATOR here, so it cannot be read back, unlike Material Components.
 */
public class ParcelableSparseArray extends SparseArray<Parcelable> implements Parcelable {

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    int size = size();
    int[] keys = new int[size];
    Parcelable[] values = new Parcelable[size];
    for (int i = 0; i < size; i++) {
      keys[i] = keyAt(i);
      values[i] = valueAt(i);
    }
    dest.writeInt(size);
    dest.writeIntArray(keys);
    dest.writeParcelableArray(values, flags);
  }
}
