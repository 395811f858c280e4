/*
 * Outcome of a synchronization job: one of four statuses plus a flag for XML schema validity. Each
 * factory method creates a result with its status and the schema flag set to true, and
 * setXMLSchemaValid returns this so calls can be chained. With the no-argument constructor the
 * status is null, so every status check returns false.
 */
package com.cydevia.alm.shared.reqif;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class SyncJobResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum Status {
		OK,
		OK_WITH_ERRORS,
		OK_WITH_WARNINGS,
		FAILED
	}

	private Status status;

	private boolean xMLSchemaValid;

	public SyncJobResult() {
	}

	/**
	 * The schema flag starts as true and must be cleared explicitly, for example
	 * OK_WITH_WARNINGS().setXMLSchemaValid(false).
	 */
	public SyncJobResult(@NotNull Status status) {
		this.status = status;
		this.xMLSchemaValid = true;
	}

	public Status getStatus() {
		return status;
	}

	public SyncJobResult setXMLSchemaValid(boolean xMLSchemaValid) {
		this.xMLSchemaValid = xMLSchemaValid;
		return this;
	}

	public boolean isXMLSchemaValid() {
		return xMLSchemaValid;
	}

	/**
	 * Each status check compares by identity with one constant, so a null status makes all four
	 * return false.
	 */
	public boolean isOK() {
		if (status == SyncJobResult.Status.OK) {
			return true;
		}
		return false;
	}

	public boolean isOK_WITH_ERRORS() {
		if (status == SyncJobResult.Status.OK_WITH_ERRORS) {
			return true;
		}
		return false;
	}

	public boolean isOK_WITH_WARNINGS() {
		if (status == SyncJobResult.Status.OK_WITH_WARNINGS) {
			return true;
		}
		return false;
	}

	public boolean isFAILED() {
		if (status == SyncJobResult.Status.FAILED) {
			return true;
		}
		return false;
	}

	@NotNull
	public static SyncJobResult OK() {
		return new SyncJobResult(Status.OK);
	}

	@NotNull
	public static SyncJobResult OK_WITH_ERRORS() {
		return new SyncJobResult(Status.OK_WITH_ERRORS);
	}

	@NotNull
	public static SyncJobResult OK_WITH_WARNINGS() {
		return new SyncJobResult(Status.OK_WITH_WARNINGS);
	}

	@NotNull
	public static SyncJobResult FAILED() {
		return new SyncJobResult(Status.FAILED);
	}
}
