/*
 * Model for a structure collecting a build's events alongside separate warning, error and fatal
 * counters.
 */
package com.cydevia.alm.builder.model;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

/**
 * Model interface for a build events record.
 * 
 */
public interface IBuildEvents extends IStructure {

	public static final String TYPE_ID = "BuildEvents";

	public static final String KEY_WARN_COUNT = "warnCount";
	public static final String KEY_ERROR_COUNT = "errorCount";
	public static final String KEY_FATAL_COUNT = "fatalCount";
	public static final String KEY_EVENTS = "events";
	
    public int getWarnCount();
	public int getErrorCount();	
	public int getFatalCount();
   
	public List getEvents();
	
    /**
     * Counters can be set outright or raised by an amount through the inc methods.
     */
    public void setWarnCount(int count);
	public void setErrorCount(int count);
	public void setFatalCount(int count);

	public void addEvent(IBuildEvent event, boolean updateCounts);
	public void incWarnCount(int amount);
	public void incErrorCount(int amount);
	public void incFatalCount(int amount);

}
