// Stand-in for com.google.android.material.badge.BadgeState (Material Components): the saved state of a
// badge, here only its colour.
package badge;

import android.os.Parcel;
import android.os.Parcelable;

public class BadgeState {

  public static class BadgeSavedState implements Parcelable {
    final int color;

    public BadgeSavedState(int color) {
      this.color = color;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(color);
    }
  }
}
