// Stand-in for ExoPlayer 2 (not served here): only the members this app calls. It keeps the
// playlist, the current window, play/pause, seeks and the listener calls, and decodes nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /** Listener whose callbacks do nothing until overridden. */
    abstract class DefaultEventListener {
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
