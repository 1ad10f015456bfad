/*
 * Opens a URL with an ACTION_VIEW intent; FLAG_ACTIVITY_NEW_TASK lets a Context that is not an
 * Activity start it.
 */
package net.nend.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class BrowserLauncher {
    private BrowserLauncher() {
    }

    /* URL をブラウザで開く */
    public static void open(Context context, String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app can handle the URL.
        context.startActivity(intent);
    }
}
