/*
 * Public interface of a native video ad: its texts, rating and image, the views whose clicks it
 * handles, the listener for its events, and a deactivate call.
 */
package net.nend.android;

import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;

/**
 * ネイティブ動画広告
 */
public interface NativeVideo {
    void registerInteractionViews(ArrayList<View> views);

    void unregisterInteractionViews();

    void setListener(NativeVideoListener listener);

    String getTitleText();

    String getDescriptionText();

    String getAdvertiserName();

    String getCallToActionText();

    float getUserRating();

    int getUserRatingCount();

    String getImageUrl();

    Bitmap getImageBitmap();

    void deactivate();

    /* 動画クリック時の動作 (宣言順は Parcel の序数に使われる) */
    enum VideoClickOption {
        /**
         * Adding or reordering constants changes which option an ordinal that was already
         * parcelled decodes to.
         */
        FullScreen, LP
    }
}
