/*
 * FrameLayout that places a full-size VideoView under a small information button in its top end
 * corner, and acts as the ad's VideoPlayer. setNativeVideo hands both children to a new
 * NativeVideoController, which wires up playback, clicks and tracking. The view itself keeps only
 * the listener and the replaying flag, which the controller sets. release stops playback.
 */
package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import net.nend.android.ads.NativeVideoAdData;
import net.nend.android.nativevideo.NativeVideoController;
import net.nend.android.video.VideoPlayer;

/**
 * Plays a native video ad inline, with an information button in its corner.
 */
public class NativeVideoView extends FrameLayout implements VideoPlayer {
    /* 再生完了後の再再生中 */
    public boolean replaying;

    private final VideoView videoView;
    private final TextView informationButton;
    private NativeVideoViewListener listener;

    public NativeVideoView(Context context) {
        this(context, null);
    }

    public NativeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        informationButton = new TextView(context);
        informationButton.setText("i");
        informationButton.setTextColor(Color.WHITE);
        informationButton.setBackgroundColor(Color.DKGRAY);
        informationButton.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels: at density 2.0 the button is a 48-pixel square.
        final int size = (int) (24 * getResources().getDisplayMetrics().density);
        addView(informationButton, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public void setListener(NativeVideoViewListener listener) {
        this.listener = listener;
    }

    public NativeVideoViewListener getListener() {
        return listener;
    }

    public void setNativeVideo(NativeVideo nativeVideo) {
        // Cleared for each new ad; the controller sets it again once an inline completion restarts
        // playback from zero.
        replaying = false;
        // The instance is not stored here; its constructor registers it with the ad and installs
        // the listeners that reach it.
        new NativeVideoController(nativeVideo, this, videoView, informationButton);
    }

    @Override
    public void release(NativeVideoAdData adData) {
        videoView.stopPlayback();
    }
}
