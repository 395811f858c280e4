/*
 * Configuration for a hierarchical export that supplies a work item tree and its query.
 */
package com.cydevia.alm.tracker.exporter;

public interface ITreeExportConfiguration extends IExportConfiguration {
	String EXPORT_TYPE = "tree";
	
	@Override
	IPObjectTree getWorkItemTree();
	
	@Override
	String getQuery();
}
