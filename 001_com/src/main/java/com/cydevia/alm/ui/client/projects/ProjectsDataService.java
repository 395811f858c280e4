package com.cydevia.alm.ui.client.projects;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.shared.wiki.template.ProjectTemplatesDTO;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.ArrayList;
import java.util.Set;

/**
 * Servlet path relative to the module base; must match the server mapping.
 */
@RemoteServiceRelativePath("ProjectsDataService")
public interface ProjectsDataService extends RemoteService {

    /**
     * Returns wizard data for a new project; advanced selects the extended form.
     */
    JSNewProjectWizardData getNewProjectWizardData(
            JSProject hints, boolean advanced);

    /**
     * Takes the filled wizard data and returns data for the advanced step.
     */
    JSNewProjectWizardAdvanedData createProject(
            JSNewProjectWizardData data);

    void updateAndvanced(JSNewProjectWizardAdvanedData data);

    /**
     * Suppresses the Sonar rule on parameter count.
     */
    @SuppressWarnings("java:S107")
    JSProject saveInstance(JSUIObject dialog,
            ArrayList<String> atts, String idUrl);

    /**
     * Returns a String result for the given project id.
     */
    String deleteProject(String id);
    
    Boolean unmarkProject(String id);

    /**
     * Moves the project to destinationId and returns a String result.
     */
    String moveProject(String id, String destinationId);

    JSProject getProject(String id);
    
    ProjectTemplatesDTO getProjectTemplates(boolean onlyEnabled);
    
    void saveProjectTemplate(JSProjectTemplate template, String fileID);

    void duplicateProjectTemplate(JSProjectTemplate template, String currentName, String newFileID);

    /**
     * Returns a set of strings for the uploaded template id.
     */
    Set<String> validateUniqueUploadedTemplateID(String templateID);

    /**
     * @param wikiPath
     *            path to attached file
     * @return attachment has been deleted
     */
    boolean deleteTemporaryFile(String wikiPath);

    /**
     * ArrayList rather than List keeps the serializable type concrete for GWT RPC.
     */
    ArrayList<JSProject> getAllProjects();

    /**
     * @return Prefix of first of the trackers in the project if it is to be considered as valid
     *         tracker prefix or null if there is not specified a tracker prefix, because there is
     *         not any tracker, the trackers do not have a prefix assigned or the first tracker
     *         alphabetically has a prefix assigned and does not support valid document linking.
     */
    String getTrackerPrefixFromLocation(String location);
}
