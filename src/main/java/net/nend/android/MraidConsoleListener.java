/*
 * Callback that receives a console message from an MRAID page together with its severity.
 */
package net.nend.android;

public interface MraidConsoleListener {
    void onConsoleMessage(ConsoleMessageLevel level, String message);
}
