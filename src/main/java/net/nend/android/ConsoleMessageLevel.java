/*
 * Two severities with which a console message from an MRAID page is reported to an
 * MraidConsoleListener.
 */
package net.nend.android;

public enum ConsoleMessageLevel {
    LOG, ERROR
}
