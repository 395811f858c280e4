/*
 * Drives a two-page wizard that moves an existing project to another repository location: a form
 * page that collects the new location, then a page that runs the move on the server and reports
 * the result. The constructor stores the wizard data and an optional refresh callback. addPages
 * builds both pages from that data, so data and its project must be set before pages are added.
 * When it runs, the creation page reads the basics page and this wizard's data and markMode fields
 * directly.
 */
package com.cydevia.portal.js.wizards.markproject;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.projects.web.shared.JSNewProjectWizardData;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.wizard.Wizard;
import com.cydevia.reina.web.shared.localization.Localization;

public class MoveProjectWizard extends Wizard {
    
    private static  CssBundle CSSB;
    
    /**
     * Creates the CSS bundle lazily on the first call and injects its styles once; later calls
     * reuse the cached static bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public interface CSS extends CssResource {
        String Table();
        String Th();
        String Td();
    }
    
    protected interface CssBundle extends ClientBundle {
        @Source("MoveProjectWizard.css") CSS css();
    }    
    
    public MoveProjectWizard(JSNewProjectWizardData data, IJSCallback refreshCallback) {
        this.data = data;
        this.refreshCallback = refreshCallback;
        setWindowTitle(Localization.getString("dialog.moveExistingProject"));
    }
    
    private IJSCallback refreshCallback;
    
    public JSNewProjectWizardData data;
    
    protected boolean markMode;
    
    @Override
    public boolean performFinish() {
        // The refresh callback is optional; finishing always succeeds and only notifies the
        // callback when one was given.
        if (refreshCallback != null)
            refreshCallback.callBack();
        return true;
    }

    @Override
    public String getDefaultPageImage() {
        return "/cydevia/ria/images/wizards/project.gif";
    }

    protected WPMoveProjectBasics basics;
    protected WPMoveProjectCreation creation;
    
    @Override
    public void addPages() {
        super.addPages();
        // The basics page gets the project, the repository URL and the message shown above the
        // fields, so data.project must not be null here.
        basics = new WPMoveProjectBasics("basics", Localization.getString("dialog.moveExistingProject.basics"), data.project, data.repositoryUrl, data.limmitedCreateProjectMessage);
        addPage(basics);
        // The creation page gets the same callback, which it calls after a successful move.
        creation = new WPMoveProjectCreation("moving", Localization.getString("dialog.moveExistingProject.moving"), refreshCallback);
        addPage(creation);
    }
    
    public String getCreatedProjectId() {
        return data.project.getId();
    }
}
