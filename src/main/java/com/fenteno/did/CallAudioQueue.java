package com.fenteno.did;

/** Interrupt previous speech, then queue the alert and voice in order. */
public final class CallAudioQueue {
    public interface Output {
        void stop();
        boolean playChime();
        boolean speak(String message, boolean queue);
    }

    /**
     * Blank text plays nothing and returns false. Speech is queued behind the chime only when the
     * chime actually started. Otherwise it is spoken without queueing.
     */
    public static boolean play(Output output, String text, boolean alert) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        output.stop();
        boolean queued = false;
        if (alert) {
            queued = output.playChime();
        }
        return output.speak(text, queued);
    }

    private CallAudioQueue() {
    }
}
