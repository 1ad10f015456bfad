/*
 * Parcelable holder of one native video ad's display texts, media and click URLs, tracking URLs
 * and user rating. The fields are public and set directly after the no-argument constructor, as
 * the tests do. The private Parcel constructor reads them back in exactly the order writeToParcel
 * writes them.
 */
package net.nend.android.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Texts, URLs and rating of one native video ad.
 */
public class NativeVideoAdData implements Parcelable {
    /**
     * Bundle.getParcelable uses this to rebuild the data, as FullscreenVideoPlayingActivity does
     * when it reads its launch extras.
     */
    public static final Creator<NativeVideoAdData> CREATOR = new Creator<NativeVideoAdData>() {
        @Override
        public NativeVideoAdData createFromParcel(Parcel source) {
            return new NativeVideoAdData(source);
        }

        @Override
        public NativeVideoAdData[] newArray(int size) {
            return new NativeVideoAdData[size];
        }
    };

    public String titleText;
    public String descriptionText;
    public String advertiserName;
    public String callToActionText;
    public String imageUrl;
    /**
     * Parsed as the URI of both the inline VideoView and the fullscreen VideoView.
     */
    public String videoUrl;
    public String clickUrl;
    public String informationUrl;
    public String impressionTrackingUrl;
    public String viewTrackingUrl;
    public String completeTrackingUrl;
    public String fullscreenCompleteTrackingUrl;
    public String clickTrackingUrl;
    /**
     * The tests give it an [ERRORCODE] placeholder and expect 405 in its place after a media
     * error.
     */
    public String errorTrackingUrl;
    public float userRating;
    public int userRatingCount;

    /**
     * Leaves every String null and both numbers zero until the caller fills the public fields.
     */
    public NativeVideoAdData() {
    }

    /**
     * Reads fourteen strings, then a float, then an int; a field added or moved here must change
     * writeToParcel at the same place, or every later field shifts.
     */
    private NativeVideoAdData(Parcel in) {
        titleText = in.readString();
        descriptionText = in.readString();
        advertiserName = in.readString();
        callToActionText = in.readString();
        imageUrl = in.readString();
        videoUrl = in.readString();
        clickUrl = in.readString();
        informationUrl = in.readString();
        impressionTrackingUrl = in.readString();
        viewTrackingUrl = in.readString();
        completeTrackingUrl = in.readString();
        fullscreenCompleteTrackingUrl = in.readString();
        clickTrackingUrl = in.readString();
        errorTrackingUrl = in.readString();
        userRating = in.readFloat();
        userRatingCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(titleText);
        dest.writeString(descriptionText);
        dest.writeString(advertiserName);
        dest.writeString(callToActionText);
        dest.writeString(imageUrl);
        dest.writeString(videoUrl);
        dest.writeString(clickUrl);
        dest.writeString(informationUrl);
        dest.writeString(impressionTrackingUrl);
        dest.writeString(viewTrackingUrl);
        dest.writeString(completeTrackingUrl);
        dest.writeString(fullscreenCompleteTrackingUrl);
        dest.writeString(clickTrackingUrl);
        dest.writeString(errorTrackingUrl);
        // Both numbers come after all fourteen strings, matching the reads of userRating and then
        // userRatingCount.
        dest.writeFloat(userRating);
        dest.writeInt(userRatingCount);
    }
}
