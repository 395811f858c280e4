/*
 * Shows an empty border-layout composite. Nothing is added to it, and the page sets no completion
 * state of its own, so rendering, control lookup and visibility all pass straight to that
 * composite.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;

public class WPNewProjectMetrics extends WizardPage<NewProjectWizard> {

    private HTMLComposite container;

    public WPNewProjectMetrics(String pageName, String title) {
        super(pageName, title);
        container = new HTMLComposite();
        container.setLayout(new JSBorderLayout(null, null));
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
        // Showing the page only toggles the composite, and nothing is loaded or computed.
        container.setVisible(visible);
    }
}
