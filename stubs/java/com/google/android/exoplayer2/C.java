// Stand-in for ExoPlayer 2 (not served here): only the members this app calls. It keeps the
// playlist, the current window, play/pause, seeks and the listener calls, and decodes nothing.
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not known or not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}
