/*
 * Wraps the move-project form as the wizard's first page; getProject lets the creation page read
 * the edited project, building a fresh one from the form's current values on each call.
 */
package com.cydevia.portal.js.wizards.markproject;

import com.cydevia.portal.js.wizards.WizardFormPage;
import com.cydevia.portal.shared.JSProject;

public class WPMoveProjectBasics extends
        WizardFormPage<MoveProjectWizard, MoveProjectWizardForm> {

    public WPMoveProjectBasics(String pageName, String title, JSProject pObjectTemplate, String pRepoUrl, String pLimmitedCreateProjectMessage) {
        super(pageName, title);
        setForm(new MoveProjectWizardForm(pObjectTemplate, pRepoUrl, pLimmitedCreateProjectMessage));
    }
    
    public JSProject getProject() {
        return form.getUpdatedData();
    }

    @Override
    public void performHelp() {
    }

}
