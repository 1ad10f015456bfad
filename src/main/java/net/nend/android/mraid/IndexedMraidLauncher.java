/*
 * Builds launch intents for an MRAID ad kept in a local HTML file: it fixes the execution type to
 * NORMAL and names files by ad id, and the parent's createIntent assembles the intent.
 */
package net.nend.android.mraid;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.io.File;

import net.nend.android.ads.MraidAdData;
import net.nend.android.web.UrlUtils;

public class IndexedMraidLauncher extends MraidLauncher {
    public IndexedMraidLauncher(File file, String baseUrl, ResultReceiver actionReceiver) {
        super();
        this.htmlFile = file;
        this.actionReceiver = actionReceiver;
        this.baseUrl = UrlUtils.normalizeBaseUrl(baseUrl);
        executionType = ExecutionType.NORMAL;
    }

    public static String getIndexFileName(long adId) {
        // For example, adId 42 gives 42_mraid_index.html.
        return adId + "_mraid_index.html";
    }

    public <MraidAd extends MraidAdData> Intent createIndexIntent(Context context, MraidAd mraidAd, int spotId) {
        return createIntent(context, mraidAd, spotId);
    }
}
