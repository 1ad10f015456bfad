/*
 * Parcelable MRAID ad with no fields: writeToParcel writes nothing, and createFromParcel returns a
 * new instance without reading the parcel.
 */
package net.nend.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An MRAID ad, handed to MraidActivity in the launcher's Bundle.
 */
public class MraidAdData implements Parcelable {
    public static final Creator<MraidAdData> CREATOR = new Creator<MraidAdData>() {
        @Override
        public MraidAdData createFromParcel(Parcel source) {
            return new MraidAdData();
        }

        @Override
        public MraidAdData[] newArray(int size) {
            return new MraidAdData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
