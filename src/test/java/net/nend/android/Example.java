/*
 * Robolectric walk-through of how an app uses the ad, printing each listener callback through a
 * dynamic proxy and each request the local server receives. It plays an LP-format ad inline,
 * completes it, clicks the view and prints the opened URL. It then writes an MRAID index file,
 * launches MraidActivity through IndexedMraidLauncher, and relays one console message to a
 * printing listener.
 */
package net.nend.android;

import static net.nend.android.NativeVideo.VideoClickOption.LP;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import net.nend.android.ads.MraidAdData;
import net.nend.android.internal.ui.activities.mraid.MraidActivity;
import net.nend.android.mraid.IndexedMraidLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The app's part, run by `mvn -q test -Dtest=Example`: prints requests and callbacks in order. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        final LocalServer server = new LocalServer();
        // One proxy implements both listener interfaces, so every callback, whether from the ad or
        // from the view, prints its method name in call order.
        final Object printer = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ExtendedNativeVideoViewListener.class,
                NativeVideoListener.class}, (proxy, method, args) -> System.out.printf("callback: %s%n", method.getName()));
        final NativeVideo ad = NativeVideoAdTest.ad(server, LP);
        System.out.println("ad: " + ad.getTitleText() + ", image " + ad.getImageUrl());
        ad.setListener((NativeVideoListener) printer);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final NativeVideoView view = new NativeVideoView(activity);
        view.setListener((NativeVideoViewListener) printer);
        activity.setContentView(view);
        view.setNativeVideo(ad);

        final ShadowVideoView player = shadowOf((VideoView) view.getChildAt(0));
        // Gives the controller a 15-second video to read as its duration.
        player.setDuration(15000);
        // The shadow prepares no media, so the prepared listener is called directly to start
        // playback and send the impression.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());
        printRequests(server);
        // Completion reports the end of the video and replays from zero, printing both completion
        // and restart callbacks.
        player.getOnCompletionListener().onCompletion(new MediaPlayer());
        printRequests(server);
        // In LP format the click opens the click URL, which is read back from the next started
        // intent.
        view.performClick();
        printRequests(server);
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getDataString());

        // Uses the launcher's file name for index 1, so the intent created below for index 1
        // points at this file.
        final File file = new File(activity.getFilesDir(), IndexedMraidLauncher.getIndexFileName(1));
        Files.write(file.toPath(), "<script>console.error('hello')</script>".getBytes());
        // With a null base URL, MraidActivity uses the file's directory as the base.
        final IndexedMraidLauncher launcher = new IndexedMraidLauncher(file, null, null);
        launcher.setConsoleListener((level, message) -> System.out.println("console " + level + ": " + message));
        final Activity mraid = Robolectric.buildActivity(MraidActivity.class, launcher.createIndexIntent(activity, new MraidAdData(), 1)).setup().get();
        final WebView web = (WebView) ((ViewGroup) mraid.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric runs no JavaScript: the script's message is handed on by hand.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new android.webkit.ConsoleMessage("hello", "", 1, android.webkit.ConsoleMessage.MessageLevel.ERROR));
        // Runs work posted to the main looper, which delivers the relayed console message to the
        // printing listener.
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
    }

    private static void printRequests(LocalServer server) throws InterruptedException {
        // Waits up to a second for the first request and 300 ms for each further one, stopping at
        // the first gap.
        for (String request = server.next(1000); request != null; request = server.next(300)) {
            System.out.println("request: " + request);
        }
    }
}
