/*
 * Converts elapsed-clock readings into epoch milliseconds from one server time sample: anchor
 * fixes a reference point, and at projects it forward.
 */
package com.fenteno.did;

final class ServerTimeMath {
    static final long MIN_TIME = 1577836800000L;
    static final long MAX_TIME = 4102444800000L;

    static long anchor(long serverTime, long requestElapsed,
                       long responseElapsed) {
        long roundTrip = responseElapsed - requestElapsed;
        if (serverTime < MIN_TIME || serverTime >= MAX_TIME
                || requestElapsed < 0 || roundTrip < 0 || roundTrip > 30_000) {
            throw new IllegalArgumentException("Invalid server time sample");
        }
        // Half the round trip is added, so a 400 ms round trip moves the sample 200 ms later.
        return serverTime + roundTrip / 2;
    }

    static long at(long epochAnchor, long elapsedAnchor, long nowElapsed) {
        if (epochAnchor < MIN_TIME || epochAnchor >= MAX_TIME
                || elapsedAnchor < 0 || nowElapsed < elapsedAnchor) {
            throw new IllegalArgumentException("Invalid time anchor");
        }
        return epochAnchor + (nowElapsed - elapsedAnchor);
    }
}
