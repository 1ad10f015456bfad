/*
 * Event names; the string form of LOGGING is the Bundle key under which MraidActivity sends a
 * console message.
 */
package net.nend.android;

public enum MraidEvent {
    LOGGING
}
