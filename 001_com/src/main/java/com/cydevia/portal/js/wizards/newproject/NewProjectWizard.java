/*
 * Dialog wizard for creating a project or for marking an existing repository location as one, with
 * markMode choosing the title and being passed to the basics and summary pages. addPages registers
 * the pages in order: basics, template, summary, creation, details. performFinish sends the
 * details page's project to the server with updateAndvanced and returns false at once. The RPC
 * callback then fires the finished event, runs the optional refresh callback and refreshes the
 * project header cache using the id from the basics page.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.internal.navigation.ProjectHeader;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.localization.Localization;

public class NewProjectWizard extends Wizard {
    
    /**
     * Creates the bundle and injects its stylesheet on the first call only; later calls reuse the
     * shared static instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    /**
     * Class names defined in NewProjectWizard.css for table, header and data cells.
     */
    public interface CSS extends CssResource {
        
        String Td();
        
        String Th();
        
        String Table();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("NewProjectWizard.css")
        CSS css();
    }
    
    private static CssBundle CSSB;
    
    /**
     * Source of the initial project, repository URL, limited-creation message, warning conditions
     * and template choices passed to the pages.
     */
    private JSNewProjectWizardData data;
    /**
     * May be null; it is also handed to the creation page.
     */
    private IJSCallback refreshCallback;
    protected boolean markMode;
    
    /**
     * Page references are kept so performFinish and getCreatedProjectId can read their projects
     * after the wizard runs.
     */
    protected WPNewProjectBasics basics;
    protected WPNewProjectTemplate templates;
    protected WPNewProjectCreation creation;
    
    protected WPNewProjectDetails details;
    
    public NewProjectWizard(JSNewProjectWizardData data, boolean markMode, IJSCallback refreshCallback) {
        this.data = data;
        this.markMode = markMode;
        this.refreshCallback = refreshCallback;
        if (markMode) {
            setWindowTitle(Localization.getString("dialog.newproject.markExistingLocationAsProject"));
        } else {
            setWindowTitle(Localization.getString("dialog.newproject.createNewProject"));
        }
    }
    
    @Override
    public boolean performFinish() {
        JSNewProjectWizardAdvanedData advancedData = new JSNewProjectWizardAdvanedData();
        // Only the project from the details page is filled in before sending.
        advancedData.project = details.getProject();
        
        ProjectsDataServiceAsync service = (ProjectsDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
        service.updateAndvanced(advancedData, new RPCRegisteredCallback<Void>() {
            
            @Override
            public void callback(Void data) {
                fireFinished();
                if (refreshCallback != null) {
                    refreshCallback.callBack();
                }
                // The header cache is updated only when the id and the project name are both
                // known.
                if (getCreatedProjectId() != null && details.getProject() != null && details.getProject().getName() != null) {
                    ProjectHeader.resetLastProjectCache(getCreatedProjectId(), details.getProject().getName());
                    ProjectHeader.getInstance().updateText();
                }
            }
        });
        return false;
    }
    
    @Override
    public void addPages() {
        super.addPages();
        
        // The basics page receives markMode and the mark-mode warning conditions, which drive its
        // field order and checks.
        basics = new WPNewProjectBasics("basics", Localization.getString("dialog.newproject.basics"), data.project, data.repositoryUrl, markMode, data.limmitedCreateProjectMessage, data.markModeWarningConditions);
        addPage(basics);
        templates = new WPNewProjectTemplate("template", Localization.getString("dialog.newproject.template"), data.templates, data.selectedTemplate);
        addPage(templates);
        WPNewProjectSummary summary = new WPNewProjectSummary("summary", Localization.getString("dialog.newproject.summary"), markMode);
        addPage(summary);
        
        creation = new WPNewProjectCreation("creation", Localization.getString("dialog.newproject.creation"), refreshCallback);
        addPage(creation);
        
        details = new WPNewProjectDetails("details", Localization.getString("dialog.newproject.details"));
        
        addPage(details);
    }
    
    @Override
    public String getDefaultPageImage() {
        return "/cydevia/ria/images/wizards/project.gif";
    }
    
    public String getCreatedProjectId() {
        // Returns null when addPages has not yet run or the basics page holds no project.
        return basics != null && basics.getProject() != null ? basics.getProject().getId() : null;
    }
    
}
