/*
 * VAST error codes with their numbers; getCode gives 405 for a media file that cannot be
 * displayed.
 */
package net.nend.android.vast;

/**
 * VAST error codes.
 */
public enum VastError {
    PROBLEM_DISPLAYING_MEDIAFILE(405);

    private final int code;

    VastError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
