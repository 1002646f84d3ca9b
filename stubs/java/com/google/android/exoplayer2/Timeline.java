// Stand-in for ExoPlayer 2 (not served here): only the members this app calls. It keeps the
// playlist, the current window, play/pause, seeks and the listener calls, and decodes nothing.
package com.google.android.exoplayer2;

public class Timeline {
    private final int windowCount;

    Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public int getWindowCount() {
        return windowCount;
    }
}
