/*
 * Report data extended with a revisions table and totals of files and commits.
 */
package com.cydevia.alm.reports.shared;

import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

public class RepositoryOverviewData extends ReportData {
    public JSUIOTableData revisions;
    public int totalFiles;
    public int totalCommits;
}
