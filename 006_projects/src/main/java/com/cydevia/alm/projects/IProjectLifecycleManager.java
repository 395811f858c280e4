package com.cydevia.alm.projects;

import com.cydevia.subterra.base.location.ILocation;

import java.io.BufferedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipOutputStream;

/**
 * The IProjectLifecycleManager manages the creation and retirement of projects.
 * It can use one of the preconfigured IProjectTemplate to create and fill a
 * project in the repository, or simply mark an existing location as project.
 * 
 */
public interface IProjectLifecycleManager
{
	/**
	 * Keys for template property entries; PROP_PARAM and PROP_PARAM_NAME are fragments meant to be
	 * joined with a parameter key.
	 */
	public static final String PROP_NAME = "name";
	public static final String PROP_DESCR = "description";
	public static final String PROP_PARAMS = "parameters";
	/**
	 * Prefix of a per-parameter key, used together with PROP_PARAM_NAME as a suffix.
	 */
	public static final String PROP_PARAM = "param.";
	/**
	 * Suffix appended after PROP_PARAM plus a parameter key to name that parameter's display name
	 * entry.
	 */
	public static final String PROP_PARAM_NAME = ".name";
	public static final String PROP_TEMPLATE_LOCATION = "templateLocation";
	public static final String PROP_DISTRIBUTIONS = "distributions";
    /**
     * Flags whether a template is offered to the logged-in user; see the filterByCurrentUser and
     * filterAvailable variants below.
     */
    public static final String PROP_AVAILABLE_FOR_CURRENT_USER = "availableForCurrentUser";
    /**
     * Names the entry holding a template's custom icon, which getProjectTemplateCustomIco writes
     * out.
     */
    public static final String PROP_CUSTOM_TEMPLATE_ICO = "customTemplateIco";
	
	/**
	 * Returns all templates that are not hidden
	 */
	IProjectTemplate[] getAvailableProjectTemplates();
	
	/**
	 * Returns all templates.
	 * @param filterByCurrentUser if true, then only templates for currently logged user will be returned
	 */
	IProjectTemplate[] getAvailableProjectTemplates(boolean filterByCurrentUser);
	
	/**
	 * Creates a new project at the target{@link ILocation location} with
	 * the given {@link String projectId}.
	 * 
	 * @param location
	 *            of the new project
	 * @param projectId
	 * @param templateId
	 * @param parameters
	 * @throws UserProjectCreationException
	 * @throws ProjectCreationException
	 */
	void createProject(ILocation location, String projectId,
			String templateId, Map parameters)
			throws UserProjectCreationException, ProjectCreationException;
	
	/**
	 * Marks the target {@link ILocation location} as project with the given
	 * {@link String projectId}, including the template parameters.
	 * 
	 * @param location
	 * @param projectId
	 * @param templateId
	 * @param parameters
	 * @throws UserProjectCreationException
	 * @throws ProjectCreationException
	 */
	void markAsProject(ILocation location, String projectId, String templateId,
			Map parameters) throws UserProjectCreationException,
			ProjectCreationException;
	
	/**
	 * Marks the target {@link ILocation location} as project with the given
	 * {@link String projectId}.
	 * 
	 * @param location
	 * @param projectId
	 * @throws UserProjectCreationException
	 * @throws ProjectCreationException
	 */
	void markAsProject(ILocation location, String projectId)
			throws UserProjectCreationException, ProjectCreationException;
	
	/**
	 * Unmarks the given project so that it is no longer detected as project.
	 * 
	 * @param projectId
	 * @throws UserProjectCreationException
	 * @throws ProjectCreationException
	 */
	void unmarkProject(String projectId) throws UserProjectCreationException,
			ProjectCreationException;
	
	/**
	 * Removes the project and its resources.
	 * 
	 * @param projectId
	 * @throws UserProjectCreationException
	 * @throws ProjectCreationException
	 */
	void deleteProject(String projectId) throws UserProjectCreationException,
			ProjectCreationException;

	/**
	 * Creates a new template that is a copy of the referenced existing template.
	 * 
	 * @param sourceTemplateId
	 * @param properties
	 * @param targetName
	 */
	void saveProjectTemplate(String sourceTemplateId, Properties properties, String targetName);
	
	/**
	 * Duplicates an existing project template
	 * 
	 * @param sourceTemplateId
	 * @param properties
	 * @param targetTemplateId
	 * @param targetName
	 */
	void duplicateProjectTemplate(String sourceTemplateId, Properties properties, String targetTemplateId, String targetName);
	
	/**
	 * Write templates inside the location to the given output stream.
	 * @param out
	 * @param templateLocation
	 * @param informProgress
	 */
	void writeProjectTemplateTo(ZipOutputStream out, String templateLocation, boolean informProgress);
	
	/**
	 * List all template ids including hidden ones.
	 */
	Set<String> getAllProjectTemplateIDs();
	
	/**
	 * @param filterAvailable true means return only templates available for current user
	 * @return list of {@link IProjectTemplate} including hidden templates.
	 */
	List<IProjectTemplate> getAllProjectTemplates(boolean filterAvailable);
	
    /**
     * Gets custom template icon.
     * @param out
     * @param templateLocation
     * @param icoName
     * @param informProgress
     */
    void getProjectTemplateCustomIco(BufferedOutputStream out, String templateLocation, String icoName, boolean informProgress);
}
