/*
 * Wraps a form built from a project template, repository URL, mark-mode flag, a limited-creation
 * message and warning conditions, and reads the edited project back through getProject. Validation
 * messages that start with '*' are conflicts the user may accept. updateState shows such a message
 * but leaves the page completable, and validate asks the user to confirm it. Only after validation
 * finds no error are the form's warning conditions checked, and the user can also confirm past
 * those.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.portal.js.wizards.WizardFormPage;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.forms.condition.ICondition;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class WPNewProjectBasics extends WizardFormPage<NewProjectWizard, NewProjectBasicsWizardForm> {

    public WPNewProjectBasics(String pageName, String title, JSProject pObjectTemplate,
            String repositoryUrl, boolean markMode, String limmitedCreateProjectMessage,
            ArrayList<ICondition> markModeWarningConditions) {
        super(pageName, title);
        setForm(new NewProjectBasicsWizardForm(pObjectTemplate, repositoryUrl, markMode,
                limmitedCreateProjectMessage, markModeWarningConditions));
    }

    public JSProject getProject() {
        return form.getUpdatedData();
    }

    @Override
    public void performHelp() {
        // empty
    }

    @Override
    protected void updateState() {
        // Example: "*X" shows "X" and completes the page, null or "" clears the error and
        // completes it, and any other text is shown and blocks completion.
        String message = form.validate();
        
        // a leading '*' marks conflicts in analytical context;
        // the message is shown but the page may still be completed
        if (message != null && message.startsWith("*")) {
            setErrorMessage(message.substring(1));
            setPageComplete(true);
        } else {
            setErrorMessage(message);
            setPageComplete(message == null || message.length() == 0);
        }
    }

    @Override
    protected String validate() {
        // Null means no error. A '*' conflict the user declines is returned whole, with its
        // leading '*'.
        String error = super.validate();
        if (error != null) {
            
            // conflicts in analytical context can be accepted by the user
            if (error.startsWith("*")) {
                if (JSSharedUtil.confirm(Localization.getString(
                        "administration.createProject.conflictsInAF", error.substring(1)), true)) {
                    return null;
                }
            }
            
            return error;
        }
        // Warnings are checked only when there is no error, and declining the confirmation returns
        // the warning text as the error.
        String warning = form.checkWarningConditions();
        if (warning != null) {
            if (!JSSharedUtil.confirm(warning, true)) {
                return warning;
            }
        }
        return null;
    }
}
