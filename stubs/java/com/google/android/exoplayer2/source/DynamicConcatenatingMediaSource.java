// Stand-in for ExoPlayer 2 (not served here): only the members this app calls. It keeps the
// playlist, the current window, play/pause, seeks and the listener calls, and decodes nothing.
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Plays its sources one after another, each one window. */
public final class DynamicConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> mediaSources = new ArrayList<>();

    public void addMediaSource(MediaSource mediaSource) {
        mediaSources.add(mediaSource);
    }

    public List<MediaSource> getMediaSources() {
        return Collections.unmodifiableList(mediaSources);
    }
}
