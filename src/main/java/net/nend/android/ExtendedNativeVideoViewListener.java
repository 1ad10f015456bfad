/*
 * Extends the view listener with callbacks for a completion that resumes playback and for a
 * restarted playback.
 */
package net.nend.android;

public interface ExtendedNativeVideoViewListener extends NativeVideoViewListener {
    void onRestartPlay(NativeVideoView view);

    void onCompletePlayWithResume(NativeVideoView view);
}
