/*
 * Checked exception declared by a mojo delegate's execute(); each constructor only passes its
 * message and cause on to Exception.
 */
package com.cydevia.alm.builder.spi.maven;

public class MojoFailureException extends Exception {

	private static final long serialVersionUID = 1L;

	public MojoFailureException() {
		
	}

	public MojoFailureException(String message, Throwable cause) {
		super(message, cause);
		
	}

	public MojoFailureException(String message) {
		super(message);
		
	}

	public MojoFailureException(Throwable cause) {
		super(cause);
		
	}
	
}
