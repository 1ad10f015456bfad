/*
 * Connects one NativeVideoView's VideoView and information button to a NativeVideoAd. The
 * constructor gives the ad weak references to the context and the view, registers itself as a
 * Deactivatable, installs the prepared, completion, error and click listeners, and then sets the
 * video URI. Preparing starts playback and a main-thread Runnable that reports the position to the
 * ad every second. Completion reports to the ad and replays from zero. A click either pauses and
 * opens the fullscreen player, whose result comes back through fullscreenReceiver, or opens the
 * click URL. release removes the pending Runnable and every listener set here.
 */
package net.nend.android.nativevideo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

import net.nend.android.NativeVideo;
import net.nend.android.NativeVideoView;
import net.nend.android.internal.ui.activities.formats.FullscreenVideoPlayingActivity;

/**
 * Joins the events of a NativeVideoView's player to its NativeVideoAd.
 */
public class NativeVideoController implements NativeVideoAd.Deactivatable {
    /**
     * Gap between position reports: the ad learns of a new position at most this long after
     * playback reaches it.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 1000;

    private final NativeVideoAd ad;
    private final NativeVideoView view;
    private final VideoView videoView;
    private final View informationButton;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so it keeps ticking until removeCallbacks is called; every
     * path here that stops or hands off playback removes it first.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            updatePosition();
            handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
        }
    };

    /* 全画面プレイヤーの終了を受け取る */
    private final ResultReceiver fullscreenReceiver = new ResultReceiver(handler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (!ad.hasAdInfo()) {
                return;
            }
            final int position = resultData.getInt(FullscreenVideoPlayingActivity.KEY_POSITION);
            if (resultCode == FullscreenVideoPlayingActivity.RESULT_COMPLETED) {
                // Fullscreen completion goes to the ad with the end position and the fullscreen
                // flag set; inline playback is not restarted.
                ad.onPlaybackCompleted(context, position, true, view, view.getListener(), false);
            } else {
                // On close, inline playback resumes where fullscreen stopped: a back press at 6000
                // seeks here to 6000 and starts again.
                videoView.seekTo(position);
                start();
            }
        }
    };

    public NativeVideoController(NativeVideo nativeVideo, NativeVideoView view, VideoView videoView, View informationButton) {
        // The cast requires every NativeVideo passed to the view to be a NativeVideoAd; any other
        // implementation throws ClassCastException.
        this.ad = (NativeVideoAd) nativeVideo;
        this.view = view;
        this.videoView = videoView;
        this.informationButton = informationButton;
        this.context = view.getContext();
        // Weak references let the ad outlive the activity and the view without keeping them in
        // memory.
        ad.setContextRef(new WeakReference<>(context));
        ad.setPlayerRef(new WeakReference<>(view));
        ad.addDeactivatable(this);

        videoView.setOnPreparedListener(mp -> start());
        videoView.setOnCompletionListener(mp -> onCompletion());
        videoView.setOnErrorListener((mp, what, extra) -> {
            handler.removeCallbacks(progress);
            ad.onMediaError(what, String.valueOf(extra), view.getListener());
            // Returning true marks the error as handled, so VideoView neither shows its own error
            // dialog nor calls the completion listener.
            return true;
        });
        view.setOnClickListener(v -> onClick());
        informationButton.setOnClickListener(v -> ad.resolveAdId(context));
        videoView.setVideoURI(Uri.parse(ad.getAdData().videoUrl));
    }

    private void start() {
        videoView.start();
        // Reports position and duration at once instead of waiting for a tick; removing before
        // posting keeps a single pending Runnable when start runs twice.
        ad.dispatchProgress(videoView.getCurrentPosition(), videoView.getDuration(), view, view.getListener());
        handler.removeCallbacks(progress);
        handler.postDelayed(progress, PROGRESS_INTERVAL_MILLIS);
    }

    private void updatePosition() {
        // The ad stores the initial index minus the given position: passing the remaining time
        // stores where playback stands.
        final int duration = videoView.getDuration();
        ad.updatePosition(context, duration, duration - videoView.getCurrentPosition());
    }

    private void onCompletion() {
        handler.removeCallbacks(progress);
        // Reported with the duration as the position before the seek back, because after seekTo(0)
        // the position would read zero.
        ad.onPlaybackCompleted(context, videoView.getDuration(), false, view, view.getListener(), true);
        view.replaying = true;
        videoView.seekTo(0);
        start();
    }

    private void onClick() {
        if (ad.getFormat() == NativeVideo.VideoClickOption.FullScreen) {
            handler.removeCallbacks(progress);
            // Stores the latest position with the ad just before the fullscreen start, without
            // waiting for the next tick.
            updatePosition();
            videoView.pause();
            ad.startFullscreen(context, fullscreenReceiver);
        } else {
            // In any other format a click on the view opens the ad's click URL instead.
            ad.openUrl(context, ad.getClickUrl());
        }
    }

    @Override
    public void release() {
        handler.removeCallbacks(progress);
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setOnErrorListener(null);
        view.setOnClickListener(null);
        informationButton.setOnClickListener(null);
    }
}
