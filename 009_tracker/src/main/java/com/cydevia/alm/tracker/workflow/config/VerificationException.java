/*
 * Checked exception declared by the verify and serializeToXML methods of the workflow
 * configuration types; it is marked as IUserFriendlyException and carries an optional message and
 * cause.
 */
package com.cydevia.alm.tracker.workflow.config;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

import org.jetbrains.annotations.Nullable;

public class VerificationException extends Exception implements IUserFriendlyException {
	private static final long serialVersionUID = 1L;
	public VerificationException(@Nullable String message) {
		super(message);
	}
	public VerificationException(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}
}
