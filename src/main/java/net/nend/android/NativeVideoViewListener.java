/*
 * View-level playback callbacks for start, inline completion, fullscreen completion and media
 * errors, with what as an int and extra as a string.
 */
package net.nend.android;

public interface NativeVideoViewListener {
    void onStartPlay(NativeVideoView view);

    void onCompletePlay(NativeVideoView view);

    void onCompletePlayInFullscreen(NativeVideoView view);

    void onError(int what, String extra);
}
