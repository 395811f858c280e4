/*
 * Asynchronous GWT counterpart of ProjectsDataService, covering the new-project wizard, project
 * loading, saving, deletion, unmarking and moving, project templates, temporary uploaded files and
 * tracker prefix lookup. Each of the fifteen methods mirrors a synchronous method's name and
 * arguments and adds a trailing AsyncCallback typed with its return value, boxed for primitives
 * and Void where nothing is returned.
 */
package com.cydevia.alm.ui.client.projects;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.alm.ui.shared.wiki.template.ProjectTemplatesDTO;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUIObject;

import java.util.ArrayList;
import java.util.Set;

public interface ProjectsDataServiceAsync {

    void getNewProjectWizardData(JSProject hints, boolean advanced, AsyncCallback<JSNewProjectWizardData> callback);

    void createProject(JSNewProjectWizardData data, AsyncCallback<JSNewProjectWizardAdvanedData> callback);

    /**
     * The Void callback only reports completion or failure of the update.
     */
    void updateAndvanced(JSNewProjectWizardAdvanedData data, AsyncCallback<Void> callback);

    @SuppressWarnings("java:S107")
    void saveInstance(JSUIObject dialog, ArrayList<String> atts, String idUrl, AsyncCallback<JSProject> callback);

    void deleteProject(String id, AsyncCallback<String> callback);
    
    void unmarkProject(String id,AsyncCallback<Boolean> callback);

    void getProject(String id, AsyncCallback<JSProject> callback);

    void getProjectTemplates(boolean onlyEnabled, AsyncCallback<ProjectTemplatesDTO> callback);

    void saveProjectTemplate(JSProjectTemplate template, String fileID, AsyncCallback<Void> callback);

    void duplicateProjectTemplate(JSProjectTemplate template, String currentName, String newFileID, AsyncCallback<Void> callback);

    void validateUniqueUploadedTemplateID(String templateID, AsyncCallback<Set<String>> callback);

    /**
     * @param wikiPath
     *            path to attached file
     * @return attachment has been deleted
     */
    void deleteTemporaryFile(String wikiPath, AsyncCallback<Boolean> callback);

    /**
     * Declared in a different position than in the synchronous interface; GWT pairs methods by
     * name and signature, so the order has no effect.
     */
    void moveProject(String id, String destinationId, AsyncCallback<String> callback);

    void getAllProjects(AsyncCallback<ArrayList<JSProject>> callback);

    /**
     * The callback gets the tracker prefix described on the synchronous method, or null when none
     * applies.
     */
    void getTrackerPrefixFromLocation(String location, AsyncCallback<String> callback);

}
