/*
 * Holds one native video ad's data and reports its playback events. Each event is passed to a
 * VideoTracker with a state (IMPRESSION, VIEWED, COMPLETED, CLICKED or ERROR) and the matching
 * tracking URL from the ad data. Impression is sent from progress updates while the tracker state
 * ranks below IMPRESSION. Viewed, completed and click handling are refused until the state reaches
 * IMPRESSION, and again after deactivate clears the ad data. Registered views open the click URL
 * in a browser. The ad travels as a Parcelable, and deactivate releases registered Deactivatables,
 * the player's copy of the data and all listeners.
 */
package net.nend.android.nativevideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.nend.android.AdContent;
import net.nend.android.ExtendedNativeVideoViewListener;
import net.nend.android.NativeVideo;
import net.nend.android.NativeVideoListener;
import net.nend.android.NativeVideoView;
import net.nend.android.NativeVideoViewListener;
import net.nend.android.ads.NativeVideoAdData;
import net.nend.android.image.BitmapDownloader;
import net.nend.android.internal.ui.activities.formats.FullscreenVideoPlayingActivity;
import net.nend.android.util.AdvertisingIdProvider;
import net.nend.android.util.BrowserLauncher;
import net.nend.android.util.DeviceInfo;
import net.nend.android.util.Logger;
import net.nend.android.vast.MacroReplacer;
import net.nend.android.vast.VastError;
import net.nend.android.video.VideoPlayer;
import net.nend.android.video.VideoTracker;

public class NativeVideoAd implements Parcelable, NativeVideo {
    /**
     * Rebuilds an ad through the private Parcel constructor; arrays are typed as the NativeVideo
     * interface rather than this class.
     */
    public static final Creator<NativeVideo> CREATOR = new Creator<NativeVideo>() {
        @Override
        public NativeVideo createFromParcel(Parcel source) {
            return new NativeVideoAd(source);
        }

        @Override
        public NativeVideo[] newArray(int size) {
            return new NativeVideo[size];
        }
    };

    /* Parcel に書き込んだ序数から広告形式を復元するための一覧 */
    private static final ArrayList<NativeVideo.VideoClickOption> ALLOWED_FORMATS = new ArrayList<NativeVideo.VideoClickOption>() {
        {
            add(NativeVideo.VideoClickOption.FullScreen);
            add(NativeVideo.VideoClickOption.LP);
        }
    };

    private NativeVideoAdData adData;

    /**
     * ネイティブ動画広告の形式
     */
    private final NativeVideo.VideoClickOption format;

    private final VideoTracker tracker;
    private final int spotId;
    /**
     * Playback position set by updatePosition and onPlaybackCompleted, handed to the fullscreen
     * activity and written to the Parcel.
     */
    private int position;
    private boolean muted;
    private Bitmap image;
    /**
     * These start as references to null, so get() returns null instead of the field being null
     * until setContextRef or setPlayerRef is called.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    private WeakReference<VideoPlayer> playerRef = new WeakReference<>(null);
    /**
     * Copy of the views passed to registerInteractionViews, kept so unregisterInteractionViews
     * removes listeners from the same views.
     */
    private ArrayList<View> clickableViews;
    private NativeVideoListener adListener;

    /**
     * Objects released and emptied out on deactivate; as a set, adding the same object twice keeps
     * one entry.
     */
    Set<Deactivatable> deactivatables = new HashSet<>();

    /**
     * Fields left unset reach the ad as null or 0. An ad built without a format can't be written
     * to a Parcel, because writeToParcel calls format.ordinal().
     */
    public static final class Builder {
        private NativeVideoAdData adData;
        private NativeVideo.VideoClickOption format;
        private AdContent adContent;
        private int spotId;
        private Bitmap image;

        /**
         * 広告データを設定します
         *
         * @param adData {@link NativeVideoAdData}
         * @return this
         */
        public Builder setAdData(NativeVideoAdData adData) {
            this.adData = adData;
            return this;
        }

        /**
         * 広告形式を設定します
         *
         * @param format 広告形式
         * @return this
         */
        public Builder setFormat(NativeVideo.VideoClickOption format) {
            this.format = format;
            return this;
        }

        /**
         * 広告コンテンツを設定します
         *
         * @param adContent {@link AdContent}
         * @return this
         */
        public Builder setContent(AdContent adContent) {
            this.adContent = adContent;
            return this;
        }

        /**
         * 広告枠番号を設定します
         *
         * @param spotId 広告枠番号
         * @return this
         */
        public Builder setSpotId(int spotId) {
            this.spotId = spotId;
            return this;
        }

        /**
         * 広告イメージを設定します
         *
         * @param image 画像
         * @return this
         */
        public Builder setImage(Bitmap image) {
            this.image = image;
            return this;
        }

        /**
         * 動画広告データを構築します
         *
         * @return {@link NativeVideo}
         */
        public NativeVideo build() {
            // Each call creates a separate ad with its own new VideoTracker.
            return new NativeVideoAd(this);
        }
    }

    /*package*/ NativeVideoAd(Builder builder) {
        this.adData = builder.adData;
        this.format = builder.format;
        this.spotId = builder.spotId;
        this.image = builder.image;
        // Builder-made ads get a new tracker, while ads read from a Parcel restore the saved
        // tracker state.
        this.tracker = new VideoTracker();
    }

    /*package*/ VideoTracker.State getState() {
        return tracker == null ? VideoTracker.State.STANDBY : tracker.getState();
    }

    public void setPlayerRef(WeakReference<VideoPlayer> playerRef) {
        this.playerRef = playerRef;
    }

    /*package*/ NativeVideoAdData getAdData() {
        return adData;
    }

    @Override
    public void registerInteractionViews(ArrayList<View> views) {
        // The list is copied, so later changes to the caller's list don't change which views get
        // unregistered.
        clickableViews = new ArrayList<>(views);
        for (View view : clickableViews) {
            // NativeVideoView entries get no click listener here, and unregisterInteractionViews
            // skips them the same way.
            if (view instanceof NativeVideoView) {
                continue;
            }

            view.setOnClickListener(this::onViewClicked);
        }
    }

    @Override
    public void setListener(NativeVideoListener listener) {
        this.adListener = listener;
    }

    @Override
    public String getTitleText() {
        return adData.titleText;
    }

    @Override
    public float getUserRating() {
        return adData.userRating;
    }

    @Override
    public Bitmap getImageBitmap() {
        if (image == null) {
            // When the builder gave no image, it is downloaded on the first call and cached in the
            // field. A null result is tried again on the next call.
            image = BitmapDownloader.download(adData.imageUrl);
        }
        return image;
    }

    @Override
    public String getDescriptionText() {
        return adData.descriptionText;
    }

    @Override
    public int getUserRatingCount() {
        return adData.userRatingCount;
    }

    @Override
    public String getAdvertiserName() {
        return adData.advertiserName;
    }

    @Override
    public void unregisterInteractionViews() {
        // Does nothing if no views were registered; clearing the list makes a second call a no-op.
        if (clickableViews != null) {
            for (View view : clickableViews) {
                if (view instanceof NativeVideoView) {
                    continue;
                }

                view.setOnClickListener(null);
            }
            clickableViews.clear();
        }
    }

    @Override
    public String getCallToActionText() {
        return adData.callToActionText;
    }

    @Override
    public String getImageUrl() {
        return adData.imageUrl;
    }

    public boolean hasAdInfo() {
        return adData != null;
    }

    /*package*/ void addDeactivatable(Deactivatable deactivatable) {
        deactivatables.add(deactivatable);
    }

    @Override
    public void deactivate() {
        // Each registered Deactivatable is released and the set is emptied, so a later deactivate
        // releases none of them again.
        for (Deactivatable deactivatable : deactivatables) {
            deactivatable.release();
        }
        deactivatables.clear();

        // Only while ad data is held: the player, if still referenced, is asked to release this
        // ad's data, and then the data and image are dropped. After that, hasAdInfo returns false
        // and a pending advertising-id callback does nothing.
        if (hasAdInfo()) {
            VideoPlayer player = playerRef.get();
            if (player != null) {
                player.release(adData);
            }
            adData = null;
            image = null;
        }

        // The listener and click listeners are removed even when the ad data was already gone.
        this.adListener = null;
        unregisterInteractionViews();
    }

    public void setContextRef(WeakReference<Context> contextRef) {
        this.contextRef = contextRef;
    }

    /*package*/ void dispatchProgress(int currentPositionMillis, int durationMillis, NativeVideoView player, NativeVideoViewListener callback) {
        // Every progress update first goes through onProgress for impression handling, and then
        // the callback is told that playback started. A replaying player gets onRestartPlay only
        // if the callback is an ExtendedNativeVideoViewListener; otherwise the callback gets
        // onStartPlay.
        onProgress(currentPositionMillis, durationMillis);
        if (callback != null) {
            if (player.replaying && callback instanceof ExtendedNativeVideoViewListener) {
                ((ExtendedNativeVideoViewListener) callback).onRestartPlay(player);
            } else {
                callback.onStartPlay(player);
            }
        }
    }

    /*package*/ void onProgress(int currentPositionMillis, int durationMillis) {
        // Fires while the tracker state ranks below IMPRESSION in enum order. onImpression is
        // called even when sendImpression only logs a warning because the state is below
        // IMPRESSION but not STANDBY.
        if (getState().ordinal() < VideoTracker.State.IMPRESSION.ordinal()) {
            sendImpression(contextRef.get());
            if (adListener != null) {
                adListener.onImpression(this);
            }
        }
    }

    private void sendImpression(Context context) {
        if (getState() == VideoTracker.State.STANDBY) {
            // The context comes from contextRef and is null if setContextRef was never called; it
            // is passed on as is.
            tracker.track(context, adData.impressionTrackingUrl, VideoTracker.State.IMPRESSION);
        } else {
            Logger.warn("This NendAdNativeVideo has been activated.");
        }
    }

    /*package*/ void updatePosition(Context context, int mediaPlayerInitialIndex, int videoCurrentPosition) {
        // The stored position is the initial index minus the current position, for example 30000
        // and 12000 give 18000. Visibility is then checked with that value as non-fullscreen.
        setPosition(mediaPlayerInitialIndex - videoCurrentPosition);
        if (isVisible(getPosition(), false)) {
            sendViewed(context);
        }
    }

    /*package*/ void sendViewed(Context context) {
        // Viewed tracking needs the impression first. Before that, or after deactivate has cleared
        // adData, it only logs a warning.
        if (!isActivated()) {
            Logger.warn("NendAdNativeVideo is not activated yet...");
            return;
        }

        tracker.track(context, adData.viewTrackingUrl, VideoTracker.State.VIEWED);
    }

    /*package*/ void onMediaError(int what, String extra, NativeVideoViewListener callback) {
        Logger.error("mediaProcessOnError: " + what + " :" + extra);

        // Error tracking is skipped when the context has been collected, but the callback below
        // still hears of the error.
        final Context context = contextRef.get();
        if (context != null) {
            // The ERRORCODE macro in the error URL is filled with the VAST code for a problem
            // displaying the media file.
            final String url = MacroReplacer.replace(MacroReplacer.Macro.ERRORCODE, adData.errorTrackingUrl, Integer.toString(VastError.PROBLEM_DISPLAYING_MEDIAFILE.getCode()));
            tracker.track(context, url, VideoTracker.State.ERROR);
        }

        if (callback != null) {
            callback.onError(what, extra);
        }
    }

    /*package*/ void onPlaybackCompleted(Context context, int currentPosition, boolean isFullscreen, NativeVideoView player, NativeVideoViewListener callback, boolean shouldResume) {
        // Viewed is checked against the final position before completion is sent, so one
        // completion callback can fire both trackings.
        if (isVisible(currentPosition, isFullscreen)) {
            sendViewed(context);
        }

        setPosition(currentPosition);
        sendCompleted(context, isFullscreen);

        // Fullscreen takes priority. onCompletePlayWithResume is used only outside fullscreen,
        // when shouldResume is set and the callback is an extended listener. Every other case gets
        // onCompletePlay.
        if (callback != null) {
            if (isFullscreen) {
                callback.onCompletePlayInFullscreen(player);
            } else if (shouldResume && callback instanceof ExtendedNativeVideoViewListener) {
                ((ExtendedNativeVideoViewListener) callback).onCompletePlayWithResume(player);
            } else {
                callback.onCompletePlay(player);
            }
        }
    }

    /*package*/ void sendCompleted(Context context, boolean isFullscreen) {
        if (!isActivated()) {
            Logger.warn("NendAdNativeVideo is not activated yet...");
            return;
        }

        // Fullscreen and inline completions go to different URLs but record the same COMPLETED
        // state.
        if (isFullscreen) {
            tracker.track(context, adData.fullscreenCompleteTrackingUrl, VideoTracker.State.COMPLETED);
        } else {
            tracker.track(context, adData.completeTrackingUrl, VideoTracker.State.COMPLETED);
        }
    }

    /*package*/ void startFullscreen(Context context, ResultReceiver receiver) {
        final Intent intent = new Intent(context, FullscreenVideoPlayingActivity.class);
        // The current position, ad data and mute flag travel in the extras together with the
        // receiver.
        intent.putExtras(FullscreenVideoPlayingActivity.createBundle(position, adData, muted, receiver));
        // An Activity context starts the player in its own task with a fade. Any other context
        // needs FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is started from
        // outside an activity.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.startActivity(intent);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /*package*/ boolean isVisible(int currentPosition, boolean isFullScreen) {
        // Whether a position counts as viewed is decided by VideoTracker, from the ad data, the
        // given position, the fullscreen flag and whether the tracker is ready.
        return VideoTracker.isViewed(adData, isTrackerReady(), currentPosition, isFullScreen);
    }

    private boolean isActivated() {
        // Activated means the state ranks at or above IMPRESSION in enum order and deactivate has
        // not yet cleared the ad data.
        return getState().ordinal() >= VideoTracker.State.IMPRESSION.ordinal() && adData != null;
    }

    private boolean isTrackerReady() {
        return tracker != null && tracker.isReady();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order, and the Parcel constructor reads them back in that
        // order. The image, mute flag, listeners, references and views are not written.
        dest.writeParcelable(adData, 0);
        dest.writeInt(format.ordinal());
        dest.writeInt(position);
        // The state is written as its ordinal and read back through VideoTracker.STATES, so that
        // list has to hold states in ordinal order.
        dest.writeInt(getState().ordinal());
        dest.writeInt(spotId);
    }

    private NativeVideoAd(Parcel in) {
        // From API 33 (TIRAMISU) the typed readParcelable overload is used; older versions use the
        // class-loader-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.adData = in.readParcelable(NativeVideoAdData.class.getClassLoader(), NativeVideoAdData.class);
        } else {
            //noinspection deprecation
            this.adData = in.readParcelable(NativeVideoAdData.class.getClassLoader());
        }
        this.format = ALLOWED_FORMATS.get(in.readInt());
        this.position = in.readInt();
        this.tracker = new VideoTracker(VideoTracker.STATES.get(in.readInt()));
        this.spotId = in.readInt();
    }

    private void onViewClicked(View v) {
        // Clicks on registered views use the context last set by setContextRef, which may since
        // have been collected.
        openUrl(contextRef.get(), getClickUrl());
    }

    /*package*/ void openUrl(Context context, String url) {
        // A click before the impression, or after deactivate, only logs a warning: nothing is
        // tracked, no browser opens and the listener isn't called.
        if (!isActivated()) {
            Logger.warn("NendAdNativeVideo is not activated yet...");
            return;
        }

        // Click tracking is sent before the browser opens, and the listener hears of the click
        // last.
        sendClick(context);
        BrowserLauncher.open(context, url);

        if (adListener != null) {
            adListener.onClickAd(this);
        }
    }

    private void sendClick(Context context) {
        tracker.track(context, adData.clickTrackingUrl, VideoTracker.State.CLICKED);
    }

    /*package*/ void resolveAdId(Context context) {
        final AdvertisingIdProvider.Request request = new AdvertisingIdProvider.Request(context);
        // The advertising id comes back through a callback, so onClickInformation below may run
        // before the information page opens.
        AdvertisingIdProvider.getInstance().fetch(request, (id, e) -> sendAdIdTracking(context, id, e));

        if (adListener != null) {
            adListener.onClickInformation(this);
        }
    }

    private void sendAdIdTracking(Context context, String adId, Exception e) {
        // The ad may be deactivated before the fetch answers.
        if (!hasAdInfo()) {
            return;
        }
        // Locale.ROOT keeps the spot digits in ASCII whatever the device locale. For example, spot
        // 123 and id abc give the information URL followed by ?uid=, the device uid,
        // &spot=123&gaid=abc.
        BrowserLauncher.open(context, String.format(Locale.ROOT, "%s?uid=%s&spot=%d&gaid=%s", adData.informationUrl, DeviceInfo.getUid(context), spotId, adId));
    }

    /*package*/ NativeVideo.VideoClickOption getFormat() {
        return format;
    }

    /*package*/ String getClickUrl() {
        return adData.clickUrl;
    }

    /*package*/ int getPosition() {
        return position;
    }

    /*package*/ void setPosition(int position) {
        this.position = position;
    }

    /**
     * Anything that must be let go when the ad is deactivated registers through addDeactivatable.
     * On deactivate, release is called and the object is dropped from the set.
     */
    interface Deactivatable {
        void release();
    }
}
