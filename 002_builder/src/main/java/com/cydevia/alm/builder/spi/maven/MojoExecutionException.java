package com.cydevia.alm.builder.spi.maven;

/**
 * Checked exception that a delegate's execute method throws when the work it runs fails.
 */
public class MojoExecutionException extends Exception {

	/**
	 * Shares its simple name with Maven's own MojoExecutionException but is a distinct type;
	 * catching one does not catch the other.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both message and cause null.
	 */
	public MojoExecutionException() {
		
	}

	public MojoExecutionException(String message, Throwable cause) {
		super(message, cause);
		
	}

	public MojoExecutionException(String message) {
		super(message);
		
	}

	public MojoExecutionException(Throwable cause) {
		super(cause);
		
	}
	
}
