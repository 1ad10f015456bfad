package net.nend.android;

/**
 * Content handed to NativeVideoAd.Builder; the ad does not read it.
 */
public class AdContent {
}
