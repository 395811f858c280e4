/*
 * Identifies one test record in a run by its test case reference plus a 1-based index, and
 * converts it to and from a string used as a table row ID. Records on the server are mapped
 * through of(TestRecord) and turned into strings with asString, which go to the client as row IDs.
 * A selected row's ID is parsed back with fromString, so asString and fromString must stay inverse
 * for lookups by ID to match.
 */
package com.cydevia.alm.shared.tr.execution.table;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public final class TestRecordId implements Serializable, IsSerializable {
	/**
	 * Separates path from index; fromString splits at the last occurrence, so the path part itself
	 * may contain this character.
	 */
	private static final char SEPARATOR = '$';
	private WorkItemReference testCaseReference;
	private int index;

	@SuppressWarnings("unused")
	private TestRecordId() {
		// for GWT serialization
	}

	private TestRecordId(@NotNull WorkItemReference testCaseReference, int index) {
		// Rejects zero and negatives, so every instance holds an index of at least 1.
		if (index < 1) {
			throw new IllegalArgumentException("index is not positive: " + index);
		}
		this.testCaseReference = testCaseReference;
		this.index = index;
	}

	@NotNull
	public static TestRecordId of(@NotNull WorkItemReference testCaseReference) {
		return of(testCaseReference, 1);
	}

	@NotNull
	public static TestRecordId of(@NotNull WorkItemReference testCaseReference, int index) {
		return new TestRecordId(testCaseReference, index);
	}

	@NotNull
	@GwtIncompatible
	public static TestRecordId of(@NotNull TestRecord testRecord) {
		WorkItem testCase = ObjectUtils.notNull(testRecord.fields().testCase().get());
		Integer iterationObj = testRecord.fields().iteration().get();
		// A missing iteration counts as 0. Stored iterations are 0-based and the index is 1-based,
		// so iteration 2 yields index 3; a negative iteration makes the constructor throw.
		int iteration = iterationObj != null ? iterationObj : 0;
		IWorkItem oldTestCase = testCase.getOldApi();
		return TestRecordId.of(new WorkItemReference(oldTestCase.getProjectId(), oldTestCase.getId()), iteration + 1);
	}

	@NotNull
	public String asString() {
		// The index is always at least 1, so the output is always "<path>$<index>"; index 3 gives
		// "<path>$3".
		String iterationPart = this.index > 0 ? SEPARATOR + String.valueOf(this.index) : "";
		return this.testCaseReference.toPath() + iterationPart;
	}

	@NotNull
	public static TestRecordId fromString(@NotNull String s) {
		// A string with no separator is read as index 1. A non-numeric suffix makes
		// Integer.parseInt throw NumberFormatException, and a "$0" suffix fails the constructor
		// check.
		int separatorIndex = s.lastIndexOf(SEPARATOR);
		String workItemPart = s;
		int index = 1;
		if (separatorIndex >= 0) {
			index = Integer.parseInt(s.substring(separatorIndex + 1));
			workItemPart = s.substring(0, separatorIndex);
		}
		WorkItemReference testCaseReference = WorkItemReference.fromPath(workItemPart);
		return TestRecordId.of(testCaseReference, index);
	}

	@NotNull
	public WorkItemReference getTestCaseReference() {
		return this.testCaseReference;
	}

	public int getIndex() {
		return this.index;
	}

	@Override
	public int hashCode() {
		// Uses both fields that equals compares, so equal ids hash alike.
		return 7 * this.testCaseReference.hashCode() + 3 * this.index;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TestRecordId) {
			TestRecordId other = (TestRecordId) obj;
			return other.testCaseReference.equals(this.testCaseReference) && other.index == this.index;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return this.asString();
	}

}
