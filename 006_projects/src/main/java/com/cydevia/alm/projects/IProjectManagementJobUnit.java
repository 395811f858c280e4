package com.cydevia.alm.projects;

import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Map;

/**
 * A command to create, delete or mark/unmark a project as project.
 * 
 */
public interface IProjectManagementJobUnit extends IJobUnit {
	
	/**
	 * Job name under which project create, delete, mark and unmark commands are registered.
	 */
	public static final String JOB_NAME = "project.management";
	
	/**
	 * Set the target {@link String projectId} of this job.
	 * 
	 * @param projectId
	 */
	void setProject(String projectId);
	
	/**
	 * Set the target {@link ILocation location} of this job.
	 * 
	 * @param location
	 */
	void setLocation(ILocation location);
	
	/**
	 * Set this job up for unmarking a project.
	 * 
	 * @param unmark
	 */
	void setUnmark(boolean unmark);
	
	/**
	 * Set this job up for marking a location as project.
	 * 
	 * @param mark
	 */
	void setMark(boolean mark);
	
	/**
	 * Set whether the project folder is moved.
	 * 
	 * @param moveFolder
	 */
	void setMoveFolder(boolean moveFolder);
	
	/**
	 * Set a valid template id for this to be copied into the target project.
	 * 
	 * @param templateId
	 */
	void setTemplateId(String templateId);
	
	/**
	 * Template parameter values keyed by parameter name, passed on when the template is copied
	 * into the target project.
	 */
	void setTemplateParameters(Map<String, String> properties);
}
