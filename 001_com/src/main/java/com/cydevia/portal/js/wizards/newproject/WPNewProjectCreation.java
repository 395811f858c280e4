/*
 * Submits the project-creation RPC each time the page becomes visible. It takes mark mode, the
 * basics page's project and the templates page's selected template from the wizard and sends them
 * through ProjectsDataService. On success it shows the server's report, builds the details page's
 * form from the returned project, completes the page and calls the optional refresh callback. The
 * creating flag and page completeness together decide whether getPreviousPage offers Back.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardAdvanedData;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.alm.ui.client.projects.ProjectsDataService;
import com.cydevia.alm.ui.client.projects.ProjectsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;

public class WPNewProjectCreation extends WizardPage<NewProjectWizard> {

    /**
     * Holds the report and is passed to the RPC callback as its widget.
     */
    private HTMLRPCAwareContainer container;
    private IJSCallback refreshCallback;
    /**
     * True from sending the request until its success or error callback runs.
     */
    private boolean creating;

    public WPNewProjectCreation(String pageName, String title, IJSCallback refreshCallback) {
        super(pageName, title);
        this.refreshCallback = refreshCallback;
        container = new HTMLRPCAwareContainer();
        container.setStyles("width:100%");
        // Stays incomplete until creation succeeds.
        setPageComplete(false);
    }

    @Override
    public void renderControl(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void performHelp() {
        // empty
    }

    @Override
    public void setVisible(boolean visible) {
        // execute runs on every show with visible true, not only the first, so each show sends a
        // new request.
        if (visible) {
            execute();
        }
        container.setVisible(visible);
    }

    private void execute() {
        JSNewProjectWizardData createData = new JSNewProjectWizardData();
        createData.markMode = getWizard().markMode;
        createData.project = getWizard().basics.getProject();
        createData.selectedTemplate = getWizard().templates.getTemplate();
        ProjectsDataServiceAsync service = (ProjectsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ProjectsDataService.class));
        // Set before the request goes out so getPreviousPage returns null while it is pending.
        creating = true;

        service.createProject(createData, new RPCWidgetCallback<JSNewProjectWizardAdvanedData>(null, container, false) {
            @Override
            public void callback(JSNewProjectWizardAdvanedData wizData) {
                creating = false;
                displayReport(wizData.createReport);
                // The details page gets a fresh form built from the project the server returned.
                getWizard().details.setProjectData(wizData.project);
                // Completeness also makes getPreviousPage return null, so Back stays off after
                // success.
                setPageComplete(true);
                if (refreshCallback != null) {
                    // The refresh callback runs only after a successful creation, never on error.
                    refreshCallback.callBack();
                }
            }

            @Override
            public boolean handleError(Throwable caught) {
                creating = false;
                // Refreshes the buttons, so Back is enabled again after a failed creation.
                setPageComplete(false);
                return super.handleError(caught);
            }
        });
    }

    /**
     * Replaces the container content with a single full-width, fixed-layout table cell that holds
     * the report text without wrapping.
     */
    protected void displayReport(String reportText) {
        HTMLBuilder builder = new HTMLBuilder();
        builder.appendTable("0", "0", null, "width:100%;table-layout:fixed;");
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "width:100%;white-space:nowrap", null);
        builder.appendText(reportText);
        builder.appendHTML("</td></tr></table>");
        container.setHTMLContent(builder.toString());
    }

    @Override
    public IWizardPage getPreviousPage() {
        // While the project is being created or once it exists the Back button is disabled, so
        // earlier pages cannot be edited and resubmitted.
        if (creating || isPageComplete()) {
            return null;
        }
        return super.getPreviousPage();
    }
}
