/*
 * Gives a base URL exactly one trailing slash when it has none, so paths can be appended.
 */
package net.nend.android.web;

public final class UrlUtils {
    private UrlUtils() {
    }

    /* 末尾を "/" にそろえる (null はそのまま) */
    public static String normalizeBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.endsWith("/")) {
            return baseUrl;
        }
        return baseUrl + "/";
    }
}
