/*
 * Packs what MraidActivity needs to show an MRAID ad into an Intent: the HTML file's folder and
 * path, a base URL, an action receiver and a console receiver. createIntent reads htmlFile,
 * baseUrl and actionReceiver straight from the fields, so they must be set first, as
 * IndexedMraidLauncher's constructor does. The constructor defaults to TRIAL and creates the
 * console receiver, which runs on the main looper and forwards console results to the listener
 * given to setConsoleListener.
 */
package net.nend.android.mraid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.File;
import java.util.ArrayList;

import net.nend.android.ConsoleMessageLevel;
import net.nend.android.MraidConsoleListener;
import net.nend.android.MraidEvent;
import net.nend.android.ads.MraidAdData;
import net.nend.android.internal.ui.activities.mraid.MraidActivity;

public class MraidLauncher {

    /**
     * Holds both execution types in ordinal order, so list index and ordinal match.
     */
    public static final ArrayList<ExecutionType> SUPPORTED_TYPES = new ArrayList<ExecutionType>() {
        {
            add(ExecutionType.NORMAL);
            add(ExecutionType.TRIAL);
        }
    };

    static final ArrayList<MraidEvent> LOGGABLE_ACTIONS = new ArrayList<MraidEvent>() {
        {
            add(MraidEvent.LOGGING);
        }
    };

    ResultReceiver actionReceiver;
    File htmlFile;
    ExecutionType executionType;
    String baseUrl;

    private MraidConsoleListener listener;
    private ResultReceiver consoleReceiver;

    public MraidLauncher() {
        executionType = ExecutionType.TRIAL;
        consoleReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The result code is used as an index into LOGGABLE_ACTIONS, so code 0 means
                // LOGGING.
                final MraidEvent action = LOGGABLE_ACTIONS.get(resultCode);
                switch (action) {
                    case LOGGING:
                        if (listener != null) {
                            final String levelStr = resultData.getString("console_message_level");
                            final String message = resultData.getString(MraidEvent.LOGGING.toString());
                            // Only a level string equal to ERROR's name is reported as an error. A
                            // missing level or any other level is reported as LOG.
                            if (levelStr != null && levelStr.equals(ConsoleMessageLevel.ERROR.toString())) {
                                listener.onConsoleMessage(ConsoleMessageLevel.ERROR, message);
                            } else {
                                listener.onConsoleMessage(ConsoleMessageLevel.LOG, message);
                            }
                        }
                        break;
                }
                super.onReceiveResult(resultCode, resultData);
            }
        };
    }

    public void setConsoleListener(MraidConsoleListener listener) {
        this.listener = listener;
    }

    <MraidAd extends MraidAdData> Intent createIntent(Context context, MraidAd mraidAd, int spotId) {
        Intent intent = new Intent(context, MraidActivity.class);
        Bundle bundle = MraidActivity.createBundle(htmlFile.getParent(), htmlFile.getAbsolutePath(), baseUrl, consoleReceiver);
        // Without both an action receiver and ad data, a new receiver with no handling of its own
        // is passed instead, and the ad and spot id are left out of the bundle.
        if (actionReceiver == null || mraidAd == null) {
            bundle.putParcelable("mraid_action_receiver", new ResultReceiver(new Handler(Looper.getMainLooper())));
        } else {
            bundle.putParcelable("mraid_action_receiver", actionReceiver);
            bundle.putParcelable("nend2Ad", mraidAd);
            bundle.putInt("spotId", spotId);
        }
        // The type is sent as its ordinal, so NORMAL is 0 and TRIAL is 1; reordering the enum
        // changes the number sent.
        bundle.putInt("execution_type", executionType.ordinal());
        intent.putExtras(bundle);

        return intent;
    }

    public enum ExecutionType {
        NORMAL, TRIAL
    }
}
