/*
 * Activity that plays an ad's video in a full-screen VideoView from a position given in its launch
 * extras, and reports how playback ended to a ResultReceiver. createBundle builds those extras;
 * onCreate reads them, mutes the player on prepare when asked, and starts playback. Completion and
 * the back key both go through finishWith, which sends a result code with a position and then
 * finishes.
 */
package net.nend.android.internal.ui.activities.formats;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.VideoView;

import net.nend.android.ads.NativeVideoAdData;

/**
 * Plays an ad's video fullscreen from the inline position and reports back how it ended.
 */
public class FullscreenVideoPlayingActivity extends Activity {
    public static final int RESULT_CLOSED = 0;
    public static final int RESULT_COMPLETED = 1;
    /* 受け取り側に渡す再生位置 */
    public static final String KEY_POSITION = "position";
    private static final String KEY_AD_DATA = "ad_data";
    private static final String KEY_MUTED = "muted";
    private static final String KEY_RECEIVER = "receiver";

    private VideoView videoView;
    private ResultReceiver receiver;

    /**
     * The receiver must be non-null, because finishWith sends to it without a check.
     */
    public static Bundle createBundle(int position, NativeVideoAdData adData, boolean muted, ResultReceiver receiver) {
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        bundle.putParcelable(KEY_AD_DATA, adData);
        bundle.putBoolean(KEY_MUTED, muted);
        bundle.putParcelable(KEY_RECEIVER, receiver);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        final NativeVideoAdData adData = extras.getParcelable(KEY_AD_DATA);
        final boolean muted = extras.getBoolean(KEY_MUTED);
        receiver = extras.getParcelable(KEY_RECEIVER);

        videoView = new VideoView(this);
        videoView.setOnPreparedListener(mp -> {
            if (muted) {
                // Volume zero on both channels silences the player; when not muted the default
                // volume is kept.
                mp.setVolume(0f, 0f);
            }
            videoView.start();
        });
        // Sends the duration rather than the current position, so a 15-second clip reports 15000.
        videoView.setOnCompletionListener(mp -> finishWith(RESULT_COMPLETED, videoView.getDuration()));
        videoView.setVideoURI(Uri.parse(adData.videoUrl));
        // VideoView holds a seek made before preparation and applies it once the player is
        // prepared.
        videoView.seekTo(extras.getInt(KEY_POSITION));
        setContentView(videoView);
    }

    @Override
    public void onBackPressed() {
        // Back closes with the current position, so inline playback can resume where the user left
        // off.
        finishWith(RESULT_CLOSED, videoView.getCurrentPosition());
    }

    private void finishWith(int resultCode, int position) {
        final Bundle data = new Bundle();
        data.putInt(KEY_POSITION, position);
        receiver.send(resultCode, data);
        finish();
    }
}
