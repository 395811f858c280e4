/*
 * Keeps six boolean flags and an overriding all switch, and converts them to and from a list of
 * string keys given by the constants. write produces the list and read turns one back into flags.
 * Each duplicateX query returns true when its own flag or all is set. get hands back the instance
 * itself as its customization value.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.ui.shared.customization.IUICustomizationValue;

import java.util.ArrayList;

public class DuplicateConfiguration implements IsSerializable, IUICustomizationValue {
	
	/**
	 * These keys are what read looks for and write emits; each names one flag, and ALL stands for
	 * every flag at once.
	 */
	public static final String LINKED_REVISIONS_LINKED_REVISIONS_DERIVED = "linkedRevisionsLinkedRevisionsDerived";
	public static final String STATUS_RESOLVED_ON = "statusResolvedOn";
	public static final String WORK_RECORDS_TIME_SPENT_REMAINING_ESTIMATE = "workRecordsTimeSpentRemainingEstimate";
	public static final String COMMENTS = "comments";
	public static final String AUTHOR_CREATED = "authorCreated";
	public static final String APPROVALS = "approvals";
	public static final String ALL = "all";
	
	/**
	 * When true, every duplicateX query returns true whatever the individual flags hold, and write
	 * emits only ALL.
	 */
	private boolean all;
	private boolean approvals;
	private boolean authorCreated;
	private boolean comments;
	private boolean workRecordsTimeSpentRemainingEstimate;
	private boolean statusResolvedOn;
	private boolean linkedRevisionsLinkedRevisionsDerived;
	
	public DuplicateConfiguration() {}

	/**
	 * Sets the six individual flags only; all stays false, so the queries depend on these values
	 * alone.
	 */
	public DuplicateConfiguration(final boolean approvals, final boolean authorCreated, final boolean comments,
			final boolean workRecordsTimeSpentRemainingEstimate, final boolean statusResolvedOn,
			final boolean linkedRevisionsLinkedRevisionsDerived) {
		this.approvals = approvals;
		this.authorCreated = authorCreated;
		this.comments = comments;
		this.workRecordsTimeSpentRemainingEstimate = workRecordsTimeSpentRemainingEstimate;
		this.statusResolvedOn = statusResolvedOn;
		this.linkedRevisionsLinkedRevisionsDerived = linkedRevisionsLinkedRevisionsDerived;
	}

	@Override
	public Object get() {
		return this;
	}

	/**
	 * A null list leaves every flag unchanged. If the list contains ALL, only all is set and the
	 * individual flags keep their earlier values. Otherwise all becomes false and each flag
	 * becomes true exactly when its key is present; repeated keys change nothing. Example:
	 * [comments, approvals] sets comments and approvals and clears the other four.
	 */
	public void read(final ArrayList<String > values) {
		if (values == null) {
			return;
		}
		all = values.contains(ALL);
		if (all) {
			return;
		}
		approvals = values.contains(APPROVALS);
		authorCreated = values.contains(AUTHOR_CREATED);
		comments = values.contains(COMMENTS);
		linkedRevisionsLinkedRevisionsDerived = values.contains(LINKED_REVISIONS_LINKED_REVISIONS_DERIVED);
		statusResolvedOn = values.contains(STATUS_RESOLVED_ON);
		workRecordsTimeSpentRemainingEstimate = values.contains(WORK_RECORDS_TIME_SPENT_REMAINING_ESTIMATE);
	}

	/**
	 * Always returns a new list: just [all] when all is set, otherwise one key per set flag in a
	 * fixed order. Example: approvals and statusResolvedOn set gives [approvals,
	 * statusResolvedOn].
	 */
	public ArrayList<String > write() {
		final ArrayList<String > result = new ArrayList<String>();
		if (all) {
			result.add(ALL);
			return result;
		}
		if (approvals) {
			result.add(APPROVALS);
		}
		if (authorCreated) {
			result.add(AUTHOR_CREATED);
		}
		if (comments) {
			result.add(COMMENTS);
		}
		if (linkedRevisionsLinkedRevisionsDerived) {
			result.add(LINKED_REVISIONS_LINKED_REVISIONS_DERIVED);
		}
		if (statusResolvedOn) {
			result.add(STATUS_RESOLVED_ON);
		}
		if (workRecordsTimeSpentRemainingEstimate) {
			result.add(WORK_RECORDS_TIME_SPENT_REMAINING_ESTIMATE);
		}
		return result;
	}

	/**
	 * A configuration read from a list containing ALL reports true here and in every other
	 * duplicateX query.
	 */
	public boolean duplicateApprovals() {
		if (approvals || all) {
			return true;
		}
		return false;
	}

	public boolean duplicateAuthorCreated() {
		if (authorCreated || all) {
			return true;
		}
		return false;
	}

	public boolean duplicateComments() {
		if (comments || all) {
			return true;
		}
		return false;
	}

	public boolean duplicateLinkedRevisions() {
		if (linkedRevisionsLinkedRevisionsDerived || all) {
			return true;
		}
		return false;
	}

	public boolean duplicateStatusResolvedOn() {
		if (statusResolvedOn || all) {
			return true;
		}
		return false;
	}

	public boolean duplicateWorkRecordsTimeSpentRemainingEstimate() {
		if (workRecordsTimeSpentRemainingEstimate || all) {
			return true;
		}
		return false;
	}
}
