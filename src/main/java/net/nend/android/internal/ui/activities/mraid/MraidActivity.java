/*
 * Activity that reads an MRAID ad's HTML file from disk, shows it in a WebView with JavaScript
 * enabled, and forwards the page's console messages to a ResultReceiver taken from its launch
 * extras. createBundle packs the directory, file path, optional base URL and receiver. onCreate
 * unpacks them, falls back to the directory's file URI when no base URL is given, and finishes at
 * once if the file cannot be read.
 */
package net.nend.android.internal.ui.activities.mraid;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.nend.android.MraidEvent;
import net.nend.android.util.Logger;

/**
 * Shows an MRAID ad's HTML file and relays its console messages to the launcher.
 */
public class MraidActivity extends Activity {
    private static final String KEY_DIR_PATH = "mraid_dir_path";
    private static final String KEY_FILE_PATH = "mraid_file_path";
    private static final String KEY_BASE_URL = "mraid_base_url";
    private static final String KEY_CONSOLE_RECEIVER = "mraid_console_receiver";

    public static Bundle createBundle(String dirPath, String filePath, String baseUrl, ResultReceiver consoleReceiver) {
        final Bundle bundle = new Bundle();
        bundle.putString(KEY_DIR_PATH, dirPath);
        bundle.putString(KEY_FILE_PATH, filePath);
        bundle.putString(KEY_BASE_URL, baseUrl);
        bundle.putParcelable(KEY_CONSOLE_RECEIVER, consoleReceiver);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        final ResultReceiver consoleReceiver = extras.getParcelable(KEY_CONSOLE_RECEIVER);
        String baseUrl = extras.getString(KEY_BASE_URL);
        if (baseUrl == null) {
            baseUrl = Uri.fromFile(new File(extras.getString(KEY_DIR_PATH))) + "/";
        }
        final String html;
        try {
            // Bytes are decoded as UTF-8, the same encoding passed to loadDataWithBaseURL below.
            html = new String(Files.readAllBytes(new File(extras.getString(KEY_FILE_PATH)).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("Failed to read MRAID file: " + e);
            // A read failure only finishes the activity with no content view; no message reaches
            // the receiver.
            finish();
            return;
        }

        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Result code 0 is LOGGING in MraidLauncher.LOGGABLE_ACTIONS.
                final Bundle data = new Bundle();
                data.putString(MraidEvent.LOGGING.toString(), consoleMessage.message());
                // The level's enum name, such as ERROR or WARNING, travels under a second key next
                // to the message.
                data.putString("console_message_level", consoleMessage.messageLevel().name());
                consoleReceiver.send(0, data);
                // Returning true marks the message as handled by the app.
                return true;
            }
        });
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
        setContentView(webView);
    }
}
