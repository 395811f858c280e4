package com.cydevia.alm.builder.spi;

import java.io.Serializable;

/**
 * Log message that carries a status text for the build: logged through the job's logger during a
 * build, the last one logged becomes the message of the build job's OK status.
 */
public class StatusEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;

	public StatusEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Printing the event shows just the status text; a null message gives null.
		return message;
	}
}
