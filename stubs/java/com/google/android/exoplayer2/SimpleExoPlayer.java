// Stand-in for ExoPlayer 2 (not served here): only the members this app calls. It keeps the
// playlist, the current window, play/pause, seeks and the listener calls, and decodes nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<DefaultEventListener> listeners = new ArrayList<>();
    private List<MediaSource> playlist = Collections.emptyList();
    private int windowIndex;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer() {
    }

    public void addListener(DefaultEventListener listener) {
        listeners.add(listener);
    }

    /** A concatenation gives one window per source; any other source is a playlist of one. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        playlist = mediaSource instanceof DynamicConcatenatingMediaSource
                ? ((DynamicConcatenatingMediaSource) mediaSource).getMediaSources()
                : Collections.singletonList(mediaSource);
        if (resetPosition || windowIndex >= playlist.size()) {
            windowIndex = 0;
        }
        setPlaybackState(STATE_BUFFERING);
        if (playlist.isEmpty()) {
            setPlaybackState(STATE_ENDED);
        } else {
            // Nothing is decoded, so a source counts as loaded at once.
            tracksChanged();
            setPlaybackState(STATE_READY);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public Timeline getCurrentTimeline() {
        return new Timeline(playlist.size());
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public int getCurrentPeriodIndex() {
        return windowIndex;
    }

    public void seekTo(int windowIndex, long positionMs) {
        if (windowIndex < 0 || windowIndex >= playlist.size()) {
            throw new IndexOutOfBoundsException("window " + windowIndex + " of " + playlist.size());
        }
        boolean changed = this.windowIndex != windowIndex;
        this.windowIndex = windowIndex;
        if (changed) {
            tracksChanged();
        }
    }

    /** No media is decoded, so the position stays at the start of the current window. */
    public long getCurrentPosition() {
        return 0;
    }

    public long getContentPosition() {
        return 0;
    }

    /** The duration is never known without decoding. */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void release() {
        listeners.clear();
        playlist = Collections.emptyList();
        playbackState = STATE_IDLE;
    }

    private void setPlaybackState(int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void tracksChanged() {
        for (DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
        }
    }
}
