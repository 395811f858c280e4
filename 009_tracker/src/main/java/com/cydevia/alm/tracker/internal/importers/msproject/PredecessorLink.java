/*
 * Wraps one predecessor-link element of a task and reads its predecessor UID, link type and
 * cross-project flag from that element, along with the UID of the task that owns the link.
 */
package com.cydevia.alm.tracker.internal.importers.msproject;

import com.cydevia.platform.jobs.ILogger;

import org.w3c.dom.Element;

public class PredecessorLink extends AbstractProjectElement {

    public static final int TYPE_FF = 0;

    public static final int TYPE_FS = 1;
    
    public static final int TYPE_SF = 2;
    
    public static final int TYPE_SS = 3;
    
    private static final String PREDECESSOR_UID = "PredecessorUID";
    
    private static final String TYPE = "Type";
    
    private static final String CROSS_PROJECT = "CrossProject";
    
    private String taskUID;
    
    public PredecessorLink(Element linkEl, String taskUID, ILogger log) {
        super(linkEl, log);
        this.taskUID = taskUID;
    }
    
    /**
     * Returns the owning task's UID rather than a value read from the link element, so a link is
     * identified by the task it belongs to.
     */
    @Override
    protected String getUID() {
        return taskUID;
    }
    
    public String getTaskUID() {
        return taskUID;
    }
    
    public String getPredecessorUID() {
        return getValue(PREDECESSOR_UID);
    }

    /**
     * @return
     * <li> {@link #TYPE_FF}
     * <li> {@link #TYPE_FS}
     * <li> {@link #TYPE_SF}
     * <li> {@link #TYPE_SS}
     */
    public int getType() {
        // -1 is passed as the fallback, so a link with no type matches none of the four TYPE_
        // constants, and Task.getPredecessorsRecursive skips it.
        return getInteger(TYPE, -1);
    }
    
    public boolean isCrossProject() {
        return getBoolean(CROSS_PROJECT, false);
    }
}
