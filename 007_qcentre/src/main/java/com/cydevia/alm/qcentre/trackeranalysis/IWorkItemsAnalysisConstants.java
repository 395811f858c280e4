/*
 * Keys shared by the work item analysis: provider name, fact base ids, overview page path and
 * score category names.
 */
package com.cydevia.alm.qcentre.trackeranalysis;

public interface IWorkItemsAnalysisConstants {

	/**
	 * WorkitemsFactsRenderer registers itself under this value with an "@" prefix.
	 */
	String PROVIDER = "WorkItemsAnalysis";

	String FACTBASE_ID = "workitems-data";
	
	/**
	 * Factbase holding the trend data over time.
	 */
	String TREND_FACTBASE_ID = "workitems-trend-data";
	
	String WORKITEMS_QC_OVERVIEW_PATH = "html/workitems-qc-overview.html";

	String PLANNING_SCORE_CATEGORY = "Planning";
	
	String TRACEABILITY_SCORE_CATEGORY = "Traceability";
	
}
