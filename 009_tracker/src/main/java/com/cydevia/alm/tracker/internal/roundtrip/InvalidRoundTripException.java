/*
 * Unchecked exception for a round trip that cannot proceed, carrying a message and optionally its
 * cause.
 */
package com.cydevia.alm.tracker.internal.roundtrip;

public class InvalidRoundTripException extends RuntimeException {

    public InvalidRoundTripException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public InvalidRoundTripException(final String message) {
        super(message);
    }
}
