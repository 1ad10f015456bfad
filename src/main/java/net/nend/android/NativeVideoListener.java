/*
 * Ad-level callbacks, each given the ad, for an impression, a click on the ad and a click on the
 * information button.
 */
package net.nend.android;

public interface NativeVideoListener {
    void onImpression(NativeVideo ad);

    void onClickAd(NativeVideo ad);

    void onClickInformation(NativeVideo ad);
}
