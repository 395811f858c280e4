/*
 * Model for a build status made of a type and a message. The type is a closed set of seven
 * serializable constants compared by identity.
 */
package com.cydevia.alm.builder.model;

import com.cydevia.platform.i18n.Localization;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Model interface for a build status.
 * 
 */
public interface IBuildStatus {

	public BuildStatusType getType();
	public String getMessage();

	public final static class BuildStatusType implements Serializable {

		private static final long	serialVersionUID	= 8039360500061915059L;

    	public static final BuildStatusType STATUS_TYPE_WAITING = new BuildStatusType("WAITING");
    	public static final BuildStatusType STATUS_TYPE_RUNNING = new BuildStatusType("RUNNING");
    	public static final BuildStatusType STATUS_TYPE_OK = new BuildStatusType("OK");
    	public static final BuildStatusType STATUS_TYPE_OK_WITH_FAILURES = new BuildStatusType("OK_WITH_FAILURES");
    	public static final BuildStatusType STATUS_TYPE_CANCELLED = new BuildStatusType("CANCELLED");
    	public static final BuildStatusType STATUS_TYPE_FAILED = new BuildStatusType("FAILED");
    	public static final BuildStatusType STATUS_TYPE_ABORTED = new BuildStatusType("ABORTED");
    				
		private final String name;
		
		/**
		 * The constructor is private, so only the seven constants exist, which is what makes the
		 * identity checks in isFinished hold.
		 */
		private BuildStatusType(String name) {
			if (name == null) {
				throw new IllegalArgumentException("name is null");
			}
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
		
		@NotNull
		public String getLabel() {
			// Builds the localization key from the name, for example "build.status.OK" for
			// STATUS_TYPE_OK.
			return Localization.getString("build.status." + name);
		}
		
		public boolean isFinished() {
			// Every type other than WAITING and RUNNING counts as finished, including CANCELLED,
			// FAILED and ABORTED.
			return this != STATUS_TYPE_WAITING && this != STATUS_TYPE_RUNNING;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Maps each deserialized instance back onto the matching constant, so identity comparisons
		 * still hold after deserialization. An unknown name becomes an InvalidObjectException.
		 */
		private Object readResolve() throws ObjectStreamException {
			try {
				return fromString(name);
			} catch (IllegalArgumentException e) {
				throw new InvalidObjectException("Unknown BuildStatusType enumeration value: " + name);
			}
		}

		/**
		 * Matches names ignoring case, so "ok" gives STATUS_TYPE_OK. A null or unknown string
		 * matches none of the names and throws IllegalArgumentException.
		 */
		public static BuildStatusType fromString(String s) {
			if (STATUS_TYPE_WAITING.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_WAITING;
			} else if (STATUS_TYPE_RUNNING.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_RUNNING;
			} else if (STATUS_TYPE_OK.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_OK;
			} else if (STATUS_TYPE_OK_WITH_FAILURES.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_OK_WITH_FAILURES;
			} else if (STATUS_TYPE_CANCELLED.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_CANCELLED;
			} else if (STATUS_TYPE_FAILED.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_FAILED;
			} else if (STATUS_TYPE_ABORTED.name.equalsIgnoreCase(s)) {
				return STATUS_TYPE_ABORTED;
			} else {
				throw new IllegalArgumentException("Unknown type " + s);
			}
		}

	}
	
}
