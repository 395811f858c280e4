/*
 * A form page for further settings of the new project. Its form is created only when
 * setProjectData receives the project returned by the creation step, and getProject reads the
 * edited data back. Back is never offered.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.portal.js.wizards.WizardFormPage;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.widgets.wizard.IWizardPage;

public class WPNewProjectDetails extends WizardFormPage<NewProjectWizard, NewProjectWizardForm> {

    public WPNewProjectDetails(String pageName, String title) {
        super(pageName, title);
    }

    public void setProjectData(JSProject data) {
        NewProjectWizardForm form = new NewProjectWizardForm(data);
        setForm(form);
    }

    @Override
    public void performHelp() {
        // empty
    }

    public JSProject getProject() {
        return form.getUpdatedData();
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
}
