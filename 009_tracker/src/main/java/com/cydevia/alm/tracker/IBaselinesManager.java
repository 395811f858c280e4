package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.IComparisonReport;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.model.IPObjectList;

/**
 * Manages baselines and baseline comparison reports.
 */
public interface IBaselinesManager {
    /**
     * List all of the baselines within a project.
     */
    public IPObjectList getBaselines();
    
    /**
     * Get the baseline for a revision of history file, or null if no baseline was created for the revision
     */
    public IBaseline getRevisionBaseline(String revision);
    
    /**
     * Create and persist a new baseline for a revision number of history file, with name, revision, optional description (may be null), and author.
     */
    public IBaseline createBaseline(String baselineName, String revision, String description, IUser baselineAuthor);
    
    /**
     * Delete an existing baseline
     */
    public void deleteBaseline(IBaseline baseline);    
    
    /**
     * Schedule a baselines comparison job for the given base and comparison revisions, run by a provided user
     * @return scheduled comparison job
     */
    IJob scheduleComparisonJob(String baseRevision, String comparisonRevision, IUser scheduleUser);
    
    /**
     * Return the status of the current comparison job.
     */
    public String getCurrentJobStatus();
    
    /**
     * @return true if there is any comparison job running or scheduled
     */
    public boolean isJobRunning();
    
    /**
     * Get a list of existing comparison reports, a result of baselines comparison jobs
     */
    public IComparisonReport[] listExistingReports();
    
    /**
     * Get a comparison report by id
     */
    public IComparisonReport getExistingReport(String reportId);
    
    /**
     * Delete a comparison report by id
     */
    public void deleteExistingReport(String reportId);
    
    /**
     * Is history file functionality available for this project? 
     */
    public boolean isHistoryAvailable();
}
