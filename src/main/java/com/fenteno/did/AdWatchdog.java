package com.fenteno.did;

/**
 * Reports a stall when either the playback position or the rendered-frame count stops changing for
 * TIMEOUT_MS. A negative reading restarts its timer on every call, so that signal never reports a
 * stall.
 */
final class AdWatchdog {
    static final long TIMEOUT_MS = 12_000L;
    private long position = -1L;
    private long positionAt;
    private long frames = -1L;
    private long framesAt;

    void reset() {
        position = -1L;
        frames = -1L;
    }

    boolean stalled(long nowMs, long playbackPositionMs, long renderedFrames) {
        if (position != playbackPositionMs || position < 0L) {
            position = playbackPositionMs;
            positionAt = nowMs;
        }
        if (frames != renderedFrames || frames < 0L) {
            frames = renderedFrames;
            framesAt = nowMs;
        }
        return nowMs - positionAt >= TIMEOUT_MS
            || (frames >= 0L && nowMs - framesAt >= TIMEOUT_MS);
    }
}
