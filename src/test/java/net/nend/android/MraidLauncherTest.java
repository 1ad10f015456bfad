/*
 * Robolectric tests of IndexedMraidLauncher together with MraidActivity. The first test checks the
 * index intent's extras: the file path from the index number, the base URL with a slash appended,
 * the action receiver, the ad, the spot ID and the execution type, and what changes when there is
 * no ad. The second test writes HTML to the index file, launches the activity, and checks the
 * loaded data and the file-directory base URL. It also checks that console messages reach the
 * listener in order, with WARNING reported as LOG.
 */
package net.nend.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.nend.android.ads.MraidAdData;
import net.nend.android.internal.ui.activities.mraid.MraidActivity;
import net.nend.android.mraid.IndexedMraidLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MraidLauncherTest {
    private final Activity context = Robolectric.buildActivity(Activity.class).get();
    private final ResultReceiver actions = new ResultReceiver(null);
    /**
     * The name is derived from index 42; the first test expects the path to end in
     * 42_mraid_index.html.
     */
    private final File file = new File(context.getFilesDir(), IndexedMraidLauncher.getIndexFileName(42));

    @Test
    public void indexIntentCarriesFileAndAd() throws Exception {
        final MraidAdData ad = new MraidAdData();
        final Bundle extras = new IndexedMraidLauncher(file, "http://127.0.0.1/ads", actions).createIndexIntent(context, ad, 7).getExtras();
        assertTrue(extras.toString().contains(file.getParent() + "/42_mraid_index.html"));
        // The base URL, given without a trailing slash, appears with one.
        assertTrue(extras.toString().contains("http://127.0.0.1/ads/"));
        assertSame(actions, extras.getParcelable("mraid_action_receiver"));
        assertSame(ad, extras.getParcelable("nend2Ad"));
        assertEquals(7, extras.getInt("spotId"));
        // A default of -1 tells a missing key apart from a stored zero.
        assertEquals(0, extras.getInt("execution_type", -1));

        final Bundle noAd = new IndexedMraidLauncher(file, null, actions).createIndexIntent(context, null, 7).getExtras();
        // Without an ad, the receiver in the extras is a different object from the one passed in.
        assertNotSame(actions, noAd.getParcelable("mraid_action_receiver"));
        assertFalse(noAd.containsKey("nend2Ad"));
    }

    @Test
    public void activityShowsHtmlAndRelaysConsole() throws Exception {
        Files.write(file.toPath(), "<p>ad</p>".getBytes());
        final IndexedMraidLauncher launcher = new IndexedMraidLauncher(file, null, actions);
        final List<String> messages = new ArrayList<>();
        launcher.setConsoleListener((level, message) -> messages.add(level + ":" + message));
        final Activity activity = Robolectric.buildActivity(MraidActivity.class, launcher.createIndexIntent(context, null, 7)).setup().get();
        final ShadowWebView web = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("<p>ad</p>", web.getLastLoadDataWithBaseURL().data);
        assertEquals("file://" + file.getParent() + "/", web.getLastLoadDataWithBaseURL().baseUrl);

        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "", 1, ConsoleMessage.MessageLevel.ERROR));
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("hi", "", 2, ConsoleMessage.MessageLevel.WARNING));
        // Console messages come back through the main looper, so it is idled before the listener's
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // WARNING arrives as LOG, while ERROR keeps its level.
        assertEquals(List.of("ERROR:boom", "LOG:hi"), messages);
    }
}
