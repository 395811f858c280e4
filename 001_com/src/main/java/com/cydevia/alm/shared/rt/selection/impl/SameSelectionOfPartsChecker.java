/*
 * Tells whether a selection of parts has the same approximate part count and the same start and
 * end part ids as the values stored last.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import org.jetbrains.annotations.NotNull;

public class SameSelectionOfPartsChecker {

	private int lastAproximateCount;
	private String lastStartPartId;
	private String lastEndPartId;

	public boolean check(@NotNull SelectionOfParts selection) {
		int aproximatePartCount = selection.getAproximatePartCount();
		String startId = selection.getStartPart().getId();
		String endId = selection.getEndPart().getId();
		// The first call, and the first call after reset, is always false because the stored ids
		// are null; a false result replaces the stored values with the current ones.
		boolean result = (this.lastAproximateCount == aproximatePartCount)
				&& lastStartPartId != null && lastStartPartId.equals(startId)
				&& lastEndPartId != null && lastEndPartId.equals(endId);
		if (!result) {
			this.lastAproximateCount = aproximatePartCount;
			this.lastStartPartId = startId;
			this.lastEndPartId = endId;
		}
		return result;
	}

	public void reset() {
		this.lastAproximateCount = -1;
		this.lastStartPartId = null;
		this.lastEndPartId = null;
	}

}
