/*
 * Robolectric tests of NativeVideoAd driven through NativeVideoView, with every ad URL pointing at
 * a LocalServer path so image and tracking requests can be checked in order. A dynamic proxy
 * records the name of each listener callback in calls. play installs the listeners, attaches the
 * ad to a new view, fakes a prepared 15-second video and waits for the impression request. playTo
 * seeks and advances the main looper by a second so a progress tick runs. The tests cover the
 * builder's texts and image caching, parcel round trips, impression and view thresholds,
 * completion, errors, fullscreen playback, clicks, the information page and deactivation.
 */
package net.nend.android;

import static net.nend.android.NativeVideo.VideoClickOption.FullScreen;
import static net.nend.android.NativeVideo.VideoClickOption.LP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.nend.android.ads.NativeVideoAdData;
import net.nend.android.internal.ui.activities.formats.FullscreenVideoPlayingActivity;
import net.nend.android.nativevideo.NativeVideoAd;
import net.nend.android.util.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class NativeVideoAdTest {
    /**
     * Each test gets a fresh server on a port the system picks; tearDown stops it.
     */
    private final LocalServer server = new LocalServer();
    private final List<String> calls = new ArrayList<>();
    /**
     * calls holds callback names in order, from both the ad listener and the view listener.
     */
    private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ExtendedNativeVideoViewListener.class, NativeVideoListener.class},
            (proxy, method, args) -> calls.add(method.getName()));
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private NativeVideoView view;
    private VideoView inline;
    private ShadowVideoView player;

    /**
     * Declared only because the LocalServer field initializer can throw IOException.
     */
    public NativeVideoAdTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** An ad whose URLs are the server's paths named after them. */
    static NativeVideo ad(LocalServer server, NativeVideo.VideoClickOption format) {
        // Every URL is a distinct server path, so the request log shows which tracking event
        // fired; the error URL carries the [ERRORCODE] macro for the ad to fill.
        final NativeVideoAdData data = new NativeVideoAdData();
        data.titleText = "title";
        data.userRatingCount = 12;
        data.imageUrl = server.url("/image");
        data.videoUrl = server.url("/video");
        data.clickUrl = server.url("/lp");
        data.informationUrl = server.url("/info");
        data.impressionTrackingUrl = server.url("/imp");
        data.viewTrackingUrl = server.url("/view");
        data.completeTrackingUrl = server.url("/complete");
        data.fullscreenCompleteTrackingUrl = server.url("/fscomplete");
        data.clickTrackingUrl = server.url("/click");
        data.errorTrackingUrl = server.url("/error?code=[ERRORCODE]");
        // Spot ID 123 reappears as spot=123 in the information page URL test.
        return new NativeVideoAd.Builder().setAdData(data).setFormat(format).setSpotId(123).build();
    }

    private NativeVideo play(NativeVideo.VideoClickOption format) throws Exception {
        return play(ad(server, format));
    }

    /** Puts the ad in a NativeVideoView and starts playback, as an app does. */
    private NativeVideo play(NativeVideo ad) throws Exception {
        ad.setListener((NativeVideoListener) recorder);
        view = new NativeVideoView(activity);
        view.setListener((NativeVideoViewListener) recorder);
        view.setNativeVideo(ad);
        inline = (VideoView) view.getChildAt(0);
        player = shadowOf(inline);
        player.setDuration(15000);
        // Preparing starts playback, whose first report sends the impression; up to five seconds
        // are allowed for the background sender.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("/imp", server.next(5000));
        return ad;
    }

    private static VideoView videoOf(Activity activity) {
        return (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The shadow's position follows the seek, and idling one second of main-looper time lets a
     * progress tick report that position to the ad.
     */
    private void playTo(int millis) {
        inline.seekTo(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void builderGivesTextsAndImageIsKeptOrRetried() throws Exception {
        final NativeVideo ad = ad(server, LP);
        assertEquals("title", ad.getTitleText());
        assertEquals(12, ad.getUserRatingCount());
        // A 404 makes openStream throw, so the download fails and getImageBitmap gives null.
        server.status = 404;
        assertNull(ad.getImageBitmap());
        server.status = 200;
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2 by 3 PNG; its height of 3 below proves the served bytes were decoded.
        ImageIO.write(new java.awt.image.BufferedImage(2, 3, 1), "png", png);
        server.body = png.toByteArray();
        final Bitmap image = ad.getImageBitmap();
        assertEquals(3, image.getHeight());
        // The same instance and only two requests, the failed one and this one: a decoded image is
        // kept, and a failure is retried.
        assertSame(image, ad.getImageBitmap());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void parcelKeepsDataFormatPositionStateAndSpot() throws Exception {
        final NativeVideo ad = play(LP);
        // Playback reaches 4000 first, so the parcel carries a position and state past the view,
        // not just fresh data.
        playTo(4000);
        final Parcel parcel = Parcel.obtain();
        ((NativeVideoAd) ad).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final NativeVideo copy = NativeVideoAd.CREATOR.createFromParcel(parcel);
        assertEquals("title", copy.getTitleText());
        final Parcel again = Parcel.obtain();
        ((NativeVideoAd) copy).writeToParcel(again, 0);
        // Byte-equal parcels after a write, a read and a second write show that no field is lost
        // or reordered.
        assertArrayEquals(parcel.marshall(), again.marshall());
    }

    @Test
    public void impressionOnceThenViewOnceAfterThreshold() throws Exception {
        play(LP);
        // 2000 is below the 3000 ms view threshold, so nothing is sent.
        playTo(2000);
        assertNull(server.next(300));
        // Exactly at the threshold the view request goes out, since the check is position >= 3000.
        playTo(3000);
        assertEquals("/view", server.next(5000));
        playTo(5000);
        // A later tick past the threshold sends no second view request.
        assertNull(server.next(300));
        // Ticks make no callbacks of their own; only the start of playback did.
        assertEquals(List.of("onImpression", "onStartPlay"), calls);
    }

    @Test
    public void completionTracksAndReplays() throws Exception {
        play(LP);
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        // Completion reports position 15000, which passes the threshold, so the view request is
        // sent before the completion request.
        assertEquals("/view", server.next(5000));
        assertEquals("/complete", server.next(5000));
        // Inline completion resumes playback: the replay from zero raises onRestartPlay after the
        // completion callback.
        assertEquals(List.of("onImpression", "onStartPlay", "onCompletePlayWithResume", "onRestartPlay"), calls);
    }

    @Test
    public void errorTracksCode405() throws Exception {
        play(LP);
        // Whatever the MediaPlayer codes, the tracking URL carries VAST code 405 in place of
        // [ERRORCODE].
        player.getOnErrorListener().onError(new MediaPlayer(), 1, -1004);
        assertEquals("/error?code=405", server.next(5000));
        // The error callback comes third, after onImpression and onStartPlay.
        assertEquals("onError", calls.get(2));
    }

    @Test
    public void fullscreenPlaysFromPositionAndReportsBack() throws Exception {
        play(FullScreen);
        // Playing to 2000 before the click shows that the fullscreen player starts where inline
        // playback stopped.
        playTo(2000);
        view.performClick();
        // The click starts the fullscreen activity; building it from that intent runs its onCreate
        // with the extras.
        Activity fullscreen = Robolectric.buildActivity(FullscreenVideoPlayingActivity.class, nextStarted()).setup().get();
        final VideoView video = videoOf(fullscreen);
        assertEquals(2000, video.getCurrentPosition());
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        // Fullscreen completion counts as a view whatever the position, and then sends the
        // fullscreen completion request.
        assertEquals("/view", server.next(5000));
        assertEquals("/fscomplete", server.next(5000));
        assertEquals("onCompletePlayInFullscreen", calls.get(2));

        view.performClick();
        fullscreen = Robolectric.buildActivity(FullscreenVideoPlayingActivity.class, nextStarted()).setup().get();
        videoOf(fullscreen).seekTo(6000);
        // Back reports position 6000; the receiver seeks the inline player there and starts it
        // again.
        fullscreen.onBackPressed();
        assertEquals(6000, inline.getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    @Test
    public void clicksTrackAndOpenBrowserOnceActivated() throws Exception {
        final NativeVideo ad = ad(server, LP);
        final View button = new View(activity);
        ad.registerInteractionViews(new ArrayList<>(List.of(button)));
        // Before the ad is played, a click on a registered view opens nothing.
        button.performClick();
        assertNull(nextStarted());
        play(ad);
        button.performClick();
        view.performClick();
        // One click on the registered view and one on the player view: each sends a click request
        // and opens the click URL.
        for (int i = 0; i < 2; i++) {
            assertEquals("/click", server.next(5000));
            assertEquals(server.url("/lp"), nextStarted().getDataString());
        }
        assertEquals(List.of("onImpression", "onStartPlay", "onClickAd", "onClickAd"), calls);
        ad.unregisterInteractionViews();
        // Unregistering removes the click listener that registration set.
        assertFalse(button.hasOnClickListeners());
    }

    @Test
    public void informationOpensOptOutPage() throws Exception {
        final NativeVideo ad = play(LP);
        // Child 1 is the information button, added second in NativeVideoView's constructor.
        view.getChildAt(1).performClick();
        assertEquals("onClickInformation", calls.get(2));
        Intent page = null;
        // The advertising ID is fetched on a background thread and posted to the main looper, so
        // the test polls for up to about five seconds, idling between sleeps.
        for (int i = 0; i < 250 && page == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            page = nextStarted();
        }
        final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // The page URL appends the uid, spot and gaid query parameters in that order.
        assertEquals(server.url("/info") + "?uid=" + DeviceInfo.getUid(activity) + "&spot=123&gaid=" + gaid, page.getDataString());
        view.getChildAt(1).performClick();
        // Deactivating right after a second click keeps the pending fetch from opening a page.
        ad.deactivate();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextStarted());
    }

    @Test
    public void deactivateReleasesEverything() throws Exception {
        final NativeVideo ad = play(LP);
        final View button = new View(activity);
        ad.registerInteractionViews(new ArrayList<>(List.of(button)));
        // Stops playback and clears the player listeners and the click listeners on both views.
        ad.deactivate();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertNull(player.getOnCompletionListener());
        assertFalse(view.hasOnClickListeners() || button.hasOnClickListeners());
        // After deactivation, ticks no longer reach the ad: no request is sent and there are still
        // only the two start callbacks.
        playTo(5000);
        assertNull(server.next(300));
        assertEquals(2, calls.size());
    }
}
