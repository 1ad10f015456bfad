/*
 * Keeps one ad's tracking state and sends tracking URLs as fire-and-forget GET requests on a
 * single background thread shared by all trackers. track records the new State and whether an
 * impression and a view have happened. isReady is true between the impression and the view, and
 * isViewed uses that flag to decide whether a position counts as a view.
 */
package net.nend.android.video;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.nend.android.ads.NativeVideoAdData;
import net.nend.android.util.Logger;

/**
 * Tracking state of one ad; sends its tracking URLs off the main thread.
 */
public class VideoTracker {
    /* 再生位置がこの値 (ms) に達すると視聴とみなす */
    static final int VIEWED_POSITION_MILLIS = 3000;

    private static final Executor SENDER = Executors.newSingleThreadExecutor();

    public enum State {
        STANDBY, IMPRESSION, VIEWED, COMPLETED, CLICKED, ERROR
    }

    /* State の序数順 */
    public static final List<State> STATES = Arrays.asList(State.values());

    private State state;
    private boolean impressed;
    private boolean viewed;

    public VideoTracker() {
        this(State.STANDBY);
    }

    /**
     * A restored state rebuilds the flags: IMPRESSION gives ready, while VIEWED and the later
     * CLICKED or ERROR also count as viewed; STANDBY gives neither.
     */
    public VideoTracker(State state) {
        this.state = state;
        impressed = state != State.STANDBY;
        viewed = state.ordinal() >= State.VIEWED.ordinal();
    }

    public State getState() {
        return state;
    }

    public boolean isReady() {
        return impressed && !viewed;
    }

    public static boolean isViewed(NativeVideoAdData adData, boolean ready, int position, boolean fullscreen) {
        // Fullscreen skips the threshold, so 1000 counts in fullscreen while inline needs 3000 or
        // more.
        return adData != null && ready && (fullscreen || position >= VIEWED_POSITION_MILLIS);
    }

    public void track(Context context, String url, State newState) {
        // |= keeps a flag once set, so a later state such as CLICKED never clears it.
        impressed |= newState == State.IMPRESSION;
        viewed |= newState == State.VIEWED;
        state = newState;
        // A null or empty URL still changes the state but sends nothing.
        if (url != null && !url.isEmpty()) {
            SENDER.execute(() -> send(url));
        }
    }

    private static void send(String url) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Reading the response code performs the request; the body is never read.
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Logger.error("Tracking failed: " + e);
        }
    }
}
