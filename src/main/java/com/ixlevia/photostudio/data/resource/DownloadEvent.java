/*
 * One download step as an immutable message; the progress constructor leaves error at 0 and
 * message null, and the error constructor leaves progress at 0.
 */
package com.ixlevia.photostudio.data.resource;

/**
 * One step of a pack download, posted on the default EventBus: state 1 started, 2 progress,
 * 3 done, 4 error (with an error code and message).
 */
public class DownloadEvent {
    private final int state;
    private final int packId;
    private final int progress;
    private final int error;
    private final String message;

    /**
     * Used for the started, progress and done states.
     */
    public DownloadEvent(int state, int packId, int progress) {
        this.state = state;
        this.packId = packId;
        this.progress = progress;
        this.error = 0;
        this.message = null;
    }

    /**
     * Used for the error state; the String fourth argument is what selects this constructor over
     * the progress one.
     */
    public DownloadEvent(int state, int packId, int error, String message) {
        this.state = state;
        this.packId = packId;
        this.progress = 0;
        this.error = error;
        this.message = message;
    }

    public int getState() {
        return state;
    }

    public int getPackId() {
        return packId;
    }

    /**
     * Percent done, for state 2.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Error code, for state 4: an HTTP status, 1006 no space left, -100 unknown host, -1 other.
     */
    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
