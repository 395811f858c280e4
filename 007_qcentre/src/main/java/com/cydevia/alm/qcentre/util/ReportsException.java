package com.cydevia.alm.qcentre.util;

/**
 * Checked exception for failures while storing or reading reports.
 */
public class ReportsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReportsException(Exception e) {
		super(e);
	}
	
	public ReportsException(String message) {
		super(message);
	}
	
	public ReportsException(String message, Exception e) {
		super(message, e);
	}
	
}
