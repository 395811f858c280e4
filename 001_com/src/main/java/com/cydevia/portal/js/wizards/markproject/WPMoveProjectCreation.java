/*
 * Runs the project move on the server when the page is shown and displays the result. execute
 * shows a progress image, reads the edited project from the basics page and the original project
 * id from the wizard, then calls moveProject with that id and the new location. The creating flag
 * and the page-complete state together control navigation: the page starts incomplete, becomes
 * complete on success, and getPreviousPage blocks going back while the move runs and after it
 * succeeds. On success the report replaces the progress image and the refresh callback runs.
 */
package com.cydevia.portal.js.wizards.markproject;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;

public class WPMoveProjectCreation extends WizardPage<MoveProjectWizard> {

    private final ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB
        .setTo(GWT.create(ProjectsDataService.class));

    private HTMLContainer container;

    IJSCallback refreshCallback;
    private boolean creating;
    
    public WPMoveProjectCreation(String pageName, String title, IJSCallback refreshCallback) {
        super(pageName, title);
        this.refreshCallback = refreshCallback;
        container = new HTMLContainer();
        // Starts incomplete so the wizard cannot finish before the move has succeeded.
        setPageComplete(false);
    }

    @Override
    public void renderControl(IHTMLJsBuilder jsBuilder) {
        container.render(jsBuilder);
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void setVisible(boolean visible) {
        // Each time the page is shown, the move is started again; hiding it only hides the
        // container.
        if (visible) {
            execute();
        }
        container.setVisible(visible);
    }

    private void execute() {

        HTMLBuilder builder = new HTMLBuilder();
        builder.appendImage("/cydevia/ria/images/progress.gif", null, null, null);
        container.setHTMLContent(builder.toString());
        
        JSNewProjectWizardData data = new JSNewProjectWizardData();
        data.markMode = getWizard().markMode;
        JSProject project = getWizard().basics.getProject();
        data.project = project;
        
        // Set before the call so Back stays blocked until a reply or an error arrives.
        creating = true;
        // The move uses the original project's id together with the location edited on the basics
        // page.
        service.moveProject(getWizard().data.project.getId(), (String)project.getValue("location"), new RPCRegisteredCallback<String>() {

            @Override
            public void callback(String result) {
                creating = false;
                // Marking the page complete keeps Back disabled from now on and lets the wizard
                // finish.
                setPageComplete(true);
                displayReport(result);
                if (refreshCallback != null)
                    refreshCallback.callBack();
            }

            @Override
            public boolean handleError(Throwable caught) {
                creating = false;
                // Refreshes the buttons, so Back is enabled again after a failed move.
                setPageComplete(false);
                return super.handleError(caught);
            }
        });
    }

    protected void displayReport(String result) {
        container.setHTMLContent(HTMLBuilder.escapeWithFormatting2(result));
    }
    
    @Override
    public IWizardPage getPreviousPage() {
        // While the move runs or once it has finished, going back is disabled, so the move cannot
        // be sent again.
        if (creating || isPageComplete()) 
            return null;
        return super.getPreviousPage();
    }
}
