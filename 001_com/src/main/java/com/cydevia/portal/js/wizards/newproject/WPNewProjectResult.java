/*
 * Shows an HTML container that this class never fills, with rendering, control lookup and
 * visibility delegated to it.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;

public class WPNewProjectResult extends WizardPage<NewProjectWizard> {
    private HTMLContainer container;

    public WPNewProjectResult(String pageName, String title) {
        super(pageName, title);
        container = new HTMLContainer();
        // Marked complete at construction, so completion never depends on input on this page.
        setPageComplete(true);
    }

    @Override
    public void performHelp() {
        // empty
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
    public void setVisible(boolean visible) {
        container.setVisible(visible);
    }

}
