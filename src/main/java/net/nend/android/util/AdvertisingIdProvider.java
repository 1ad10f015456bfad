/*
 * Fetches the device's advertising ID on a background thread and delivers it, or the exception, to
 * a callback on the main thread. A Request wraps the Context the lookup needs, and getInstance
 * returns the single process-wide instance.
 */
package net.nend.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads the advertising ID off the main thread and hands it back on the main thread.
 */
public final class AdvertisingIdProvider {
    private static final AdvertisingIdProvider INSTANCE = new AdvertisingIdProvider();

    /**
     * One worker thread runs fetches one at a time, in the order they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AdvertisingIdProvider getInstance() {
        return INSTANCE;
    }

    public void fetch(Request request, Callback callback) {
        executor.execute(() -> {
            try {
                final String id = AdvertisingIdClient.getAdvertisingIdInfo(request.context).getId();
                // On success the exception argument is null; on failure the id is null.
                handler.post(() -> callback.onFetched(id, null));
            } catch (Exception e) {
                handler.post(() -> callback.onFetched(null, e));
            }
        });
    }

    public static final class Request {
        final Context context;

        public Request(Context context) {
            this.context = context;
        }
    }

    public interface Callback {
        void onFetched(String id, Exception e);
    }
}
