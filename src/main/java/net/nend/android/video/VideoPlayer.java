package net.nend.android.video;

import net.nend.android.ads.NativeVideoAdData;

/**
 * Plays an ad's video; released when the ad is deactivated.
 */
public interface VideoPlayer {
    void release(NativeVideoAdData adData);
}
