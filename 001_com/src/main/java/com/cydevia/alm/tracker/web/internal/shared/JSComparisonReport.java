/*
 * Carries a comparison of two revisions or baselines as a GWT IsSerializable value. It holds who
 * made the report and when, its message, each side's revision, date and baseline, and HTML
 * comparison fragments for work items, timepoints, plans and categories. The constructor fills in
 * the metadata. The four HTML fragments and the removal flag are set afterwards through setters
 * and stay null or false until then. A public no-argument constructor is kept for deserialization.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.portal.shared.JSUser;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Represents baseline or revision comparison report.
 */
public class JSComparisonReport implements IsSerializable {

    /**
     * Non-final, so GWT serialization can fill them after the no-argument constructor runs.
     */
    protected JSUser author;
    protected String reportId;
    protected Date reportDate;
    protected String reportMessage;
    protected String revision1;
    protected String revision2;
    protected Date revision1Date;
    protected Date revision2Date;
    /**
     * Each side may carry a baseline next to its revision id and date; the getters return whatever
     * was passed, null included.
     */
    protected JSBaseline revision1Baseline;
    protected JSBaseline revision2Baseline;
    protected String workitemsCompareHTML;
    protected String timepointsCompareHTML;
    protected String plansCompareHTML;
    protected String categoriesCompareHTML;

    /**
     * False until setCanRemove is called.
     */
    private boolean canRemove;
    
    public JSComparisonReport() {
        // empty
    }

    /**
     * Arguments are grouped per side, in the order revision, date, baseline, which differs from
     * the field declaration order; keep to it when adding parameters.
     */
    public JSComparisonReport(
    		JSUser author, 
    		String reportId,
    		Date reportDate,
    		String reportMessage,
    		String revision1,
    		Date revision1Date,
    		JSBaseline revision1Baseline,
    		String revision2,
    		Date revision2Date,
    		JSBaseline revision2Baseline) {
    	
    	this.author = author;
    	this.reportId = reportId;
    	this.reportDate = reportDate;
    	this.reportMessage = reportMessage;
    	this.revision1 = revision1;
    	this.revision1Date = revision1Date;
    	this.revision1Baseline = revision1Baseline;
    	this.revision2 = revision2;
    	this.revision2Date = revision2Date;
    	this.revision2Baseline = revision2Baseline;
    }
    
    public JSUser getAuthor() {
        return author;
    }

    public Date getReportDate() {
        return reportDate;
    }

    public String getReportId() {
        return reportId;
    }

    public String getReportMessage() {
        return reportMessage;
    }

    public String getRevision1() {
        return revision1;
    }

    public Date getRevision1Date() {
        return revision1Date;
    }

    public String getRevision2() {
        return revision2;
    }

    public Date getRevision2Date() {
        return revision2Date;
    }

    public JSBaseline getRevision1Baseline() {
        return revision1Baseline;
    }

    public JSBaseline getRevision2Baseline() {
        return revision2Baseline;
    }

	public void setWorkitemsCompareHTML(@NotNull String html) {
		workitemsCompareHTML = html;
	}
	
	public String getWorkitemsCompareHTML() {
		return workitemsCompareHTML;
	}

	public void setTimepointsCompareHTML(@NotNull String html) {
		timepointsCompareHTML = html;
	}

	public String getTimepointsCompareHTML() {
		return timepointsCompareHTML;
	}
	
	public void setCategoriesCompareHTML(@NotNull String html) {
		categoriesCompareHTML = html;
	}

	public String getCategoriesCompareHTML() {
		return categoriesCompareHTML;
	}

	public void setPlansCompareHTML(@NotNull String html) {
		plansCompareHTML = html;
	}

	public String getPlansCompareHTML() {
		return plansCompareHTML;
	}

	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
	}
	
	public boolean canRemove() {
		return canRemove;
	}
}
