/*
 * Model for one build event structure carrying a log severity and a message, stored under the
 * severity and message field keys.
 */
package com.cydevia.alm.builder.model;

import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.persistence.model.IStructure;

/**
 * Model interface for a build event record.
 * 
 */
public interface IBuildEvent extends IStructure {

	public static final String TYPE_ID = "BuildEvent";

	public static final String KEY_SEVERITY = "severity";
	public static final String KEY_MESSAGE = "message";
	
    public ILogEvent.LogEventSeverity getSeverity();    
    public String getMessage();
    
    public void setSeverity(ILogEvent.LogEventSeverity severity);
    public void setMessage(String message);
   
}
