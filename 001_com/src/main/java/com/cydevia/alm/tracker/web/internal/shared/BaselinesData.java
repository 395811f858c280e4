/*
 * Carries baselines, comparison reports, the state of a background job and two permission flags,
 * in a form GWT RPC can send. The permission flags are set only through their setters, so the full
 * constructor leaves them false.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class BaselinesData implements IsSerializable {
	public ArrayList<JSBaseline> baselines = new ArrayList<>();
	public ArrayList<JSComparisonReport> reports = new ArrayList<>();
	protected boolean isJobRunning;
	protected String currentJobStatus;
	private boolean canCreate;
	private boolean canCompare;

	public BaselinesData() {
	}

	/**
	 * The casts require ArrayList instances; any other List type throws ClassCastException here.
	 */
	public BaselinesData(List<JSBaseline> baselines, List reports, boolean isJobRunning, String currentJobStatus) {
		this.baselines = (ArrayList<JSBaseline>) baselines;
		this.reports = (ArrayList<JSComparisonReport>) reports;
		this.isJobRunning = isJobRunning;
		this.currentJobStatus = currentJobStatus;
	}

	public String getCurrentJobStatus() {
		return currentJobStatus;
	}

	public boolean isJobRunning() {
		return isJobRunning;
	}

	public List getBaselines() {
		return baselines;
	}

	public List getReports() {
		return reports;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}

	public boolean canCreate() {
		return canCreate;
	}

	public void setCanCompare(boolean canCompare) {
		this.canCompare = canCompare;
	}

	public boolean canCompare() {
		return canCompare;
	}
}
