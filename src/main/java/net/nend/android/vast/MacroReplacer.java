package net.nend.android.vast;

/**
 * Fills VAST macros such as [ERRORCODE] in tracking URLs.
 */
public final class MacroReplacer {
    public enum Macro {
        ERRORCODE
    }

    private MacroReplacer() {
    }

    public static String replace(Macro macro, String url, String value) {
        return url == null ? null : url.replace("[" + macro.name() + "]", value);
    }
}
