/*
 * Wizard page that shows a WizardForm inside its own container and turns the form's validation
 * message into the page's error message and completion state. setForm links the form back to this
 * page, so the form's button-state updates reach updateState. The page starts complete until a
 * validation says otherwise.
 */
package com.cydevia.portal.js.wizards;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.IWizard;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;

public abstract class WizardFormPage<T extends IWizard, U extends WizardForm> extends WizardPage<T> {

    private HTMLContainer container = new HTMLContainer();

    protected U form;

    protected WizardFormPage(String pageName, String title) {
        super(pageName, title);
        setPageComplete(true);
    }

    protected void setForm(U form) {
        this.form = form;
        form.setWizardPage(this);

        container.setContent(form);
    }

    @Override
    public final void renderControl(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public final IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public final void setVisible(boolean visible) {
        container.setVisible(visible);
    }

    @Override
    public void performHelp() {
    }

    protected void updateState() {
        String newMessage = form.validate();
        setErrorMessage(newMessage);

        //disable next and finish buttons
        boolean pageComplete = newMessage == null || newMessage.length() == 0 ? true : false;
        setPageComplete(pageComplete);
    }

    @Override
    protected String validate() {
        // The form is validated here for the return value and again inside updateState.
        String result = form.validate();

        updateState();

        return result;
    }
}
