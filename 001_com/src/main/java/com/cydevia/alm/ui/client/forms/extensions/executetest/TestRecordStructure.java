package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Client copy of one test record, sent over GWT RPC. Because of that, its fields are public and it
 * has a no-arg constructor.
 */
public class TestRecordStructure implements IsSerializable {

	/**
	 * Starts empty rather than null, so callers can use it without a null check.
	 */
	public String comment = "";
	public String statusId;
	@NotNull
	public List<JSAttachment> attachments = new ArrayList<JSAttachment>();
	@NotNull
	public List<JSTestStep> testSteps;
	public List<String> testStepsLabels;
	public List<String> testStepsTooltips;
	public Float duration;
	public boolean isContentUpdated;
	public String commentPlain;
	public String testCaseRevision;

	/**
	 * @return true if the record is paused
	 */
	public boolean isPaused() {
		return this.isPaused;
	}

	/**
	 * @return true if the test was executed (or in pause respectively), false if not started yet.
	 */
	public boolean isExecuted() {
		// Any status, including a paused one, counts as executed. A null status means the test was
		// never started.
		if (this.statusId != null)
		{
			return true;
		}
		return false;
	}

	@SuppressWarnings("InstanceVariableNamingConvention")
	public boolean isPaused = false;

	public boolean signed;
}
