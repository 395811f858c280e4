package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;

import java.util.Date;

/**
 * Compares two revisions, each a baseline's base revision or head; a baseline getter returns null
 * when that side is not a baseline.
 */
public interface IComparisonReport {
    
    /**
     * Report Author (user who started compare)
     * @return
     */
    IUser getReportAuthor();
    
    /**
     * Report ID number
     * @return
     */
    String getReportId();
    
    /**
     * Report Date
     */
    Date getReportDate(); 
    
    /**
     * Report Message
     * @return
     */
    String getReportMessage();
    
    /**
     * Revision #1 number (baseline base revision or head)
     * @return String r1Num
     */
    String getRevision1();
    
    /**
     * Revision #1 Date
     * @return r1Date
     */
    Date getRevision1Date();
    
    /* 
     * if revision #1 is a baseline, then return baseline object of identifier else -> null */ 
    IBaseline getRevision1Baseline();
    
    /**
     * Revision #2 number (baseline base revision or head)
     * @return String r2Num
     */
    String getRevision2();
    
    /**
     * Revision #2 Date
     * @return
     */
    Date getRevision2Date();
    
    /* 
     * if revision #2 is a baseline, then return baseline object of identifier else -> null */ 
    IBaseline getRevision2Baseline();
    
    /**
     * Diff between revision 1 and revision 2; each of its sections may be null.
     */
    IBaselineDiff getTheDiff();

}
