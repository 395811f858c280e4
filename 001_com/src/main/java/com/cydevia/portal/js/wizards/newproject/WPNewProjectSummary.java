/*
 * Read-only page that builds an HTML summary of the project about to be created or marked, each
 * time it is shown. It reads the project from the wizard's basics page and the template from the
 * templates page. markMode chooses the prolog and epilog texts and which location field is read.
 * The values are laid out as bold label lines. Values from the project and template are escaped
 * before they go into the HTML, while localized labels are appended as they are.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.cydevia.alm.projects.web.shared.JSProjectTemplate;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.localization.Localization;

public class WPNewProjectSummary extends WizardPage<NewProjectWizard> {

    private HTMLContainer container;
    /**
     * True selects the marking texts and the project value "location". False selects the creation
     * texts and "locationCounted".
     */
    private boolean markMode;

    public WPNewProjectSummary(String pageName, String title, boolean markMode) {
        super(pageName, title);
        this.markMode = markMode;
        container = new HTMLContainer();
        // Complete from the start, since there is nothing to fill in here.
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

    private void renderSumaryText() {
        JSProject project = getWizard().basics.getProject();
        JSProjectTemplate template = getWizard().templates.getTemplate();
        // With no template selected, for example when the placeholder item whose data is null is
        // chosen, the template line shows empty.
        String templateText = "";
        if (template != null) {
            templateText += template.name;
        }
        String text;
        if (markMode) {
            text = createSummaryTextForMarkingProject(project, templateText);
        } else {
            text = createSummaryTextForCreatingNewProject(project, templateText);
        }
        container.setHTMLContent(text);
    }

    private String createSummaryTextForCreatingNewProject(JSProject project, String templateText) {
        return createSummaryText(project, Localization
                .getString("dialog.newProject.summary.pressingNextWillCreateNewProject.projectParameters.label"),
                Localization
                        .getString("dialog.newProject.summary.pressingNextWillCreateNewProject.continueUsingWizard.label"),
                "locationCounted", templateText, project.getTrackerPrefix()).toString();
    }

    private String createSummaryTextForMarkingProject(JSProject project, String templateText) {
        return createSummaryText(
                project,
                Localization
                        .getString("dialog.newProject.summary.pressingNextWillMarkExistingLocation.projectParameters.label"),
                Localization
                        .getString("dialog.newProject.summary.pressingNextWillMarkExistingLocation.continueUsingWizard.label"),
                "location", templateText, project.getTrackerPrefix()).toString();
    }

    private StringBuilder createSummaryText(JSProject project, String prolog, String epilog, String locationKey,
            String templateText, String trackerPrefix) {
        // Layout: prolog, a blank line, four "label: <b>value</b>" lines for location, id,
        // template and tracker prefix, another blank line, then the epilog.
        StringBuilder text = new StringBuilder();
        text.append(prolog).append("<br>");
        text.append("<br>");
        text.append(Localization.getString("definition.location")).append(": ");
        // The location and id values are cast to String, so each key must hold a String or null.
        text.append("<b>").append(HTMLBuilder.escape2((String) project.getValue(locationKey))).append("</b>");
        text.append("<br>");
        text.append(Localization.getString("definition.id")).append(": ");
        text.append("<b>").append(HTMLBuilder.escape2((String) project.getValue("id"))).append("</b>");
        text.append("<br>");
        text.append(Localization.getString("definition.template")).append(": ");
        text.append("<b>").append(HTMLBuilder.escape2(templateText)).append("</b>");
        text.append("<br>");
        text.append(Localization.getString("field.Project.trackerPrefix.label")).append(": ");
        // A null tracker prefix is shown as an empty bold value.
        text.append("<b>").append(HTMLBuilder.escape2(trackerPrefix == null ? "" : trackerPrefix))
                .append("</b>");
        text.append("<br>");
        text.append("<br>");
        text.append(epilog);
        return text;
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Rebuilt on every show, so changes made on earlier pages after going Back appear in
            // the summary.
            renderSumaryText();
        }
        container.setVisible(visible);
    }

}
