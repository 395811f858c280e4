/*
 * Renders the baseline wizard's single page as a three-row table of name, revision and description
 * inside a simple area that holds the created widgets. renderControl builds the widgets afresh on
 * every render, prefilled from the wizard's defaultData when present, and exposes them as public
 * fields that the wizard reads in performFinish. In update mode the revision is shown as bold text
 * and no revision editor is created, so revision stays null then. cleanup hides the revision
 * editor when one exists.
 */
package com.cydevia.portal.js.wizards.newbaseline;

import com.cydevia.alm.tracker.web.js.internal.editors.JSRevisionEditor;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSimpleArea;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.wizard.WizardContainer;
import com.cydevia.reina.web.js.widgets.wizard.WizardPage;
import com.cydevia.reina.web.shared.localization.Localization;

public class NewBaselineWizardPage extends WizardPage<NewBaselineWizard> {

    private JSimpleArea container = new JSimpleArea(null, true);
    public JTextBox name;
    public JSRevisionEditor revision;
    public JTextBox description;

    protected NewBaselineWizardPage(String pageName, String title) {
        super(pageName, title);
    }

    @Override
    public IHTMLJsWidget getControl() {
        return container;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void renderControl(IHTMLJsBuilder jsBuilder2) {

        // The markup is built in a separate builder, set as the area's HTML, and only then is the
        // area rendered into the caller's builder, so the child widgets end up inside the area's
        // content.
        IHTMLJsBuilder jsBuilder = new HTMLBuilder();
        jsBuilder.appendElementStart("div", null, null, null, true, null);
        jsBuilder.appendElementStart("div", WizardContainer.css2().Description(), null, null);
        jsBuilder.appendElementStart("span", WizardContainer.css2().BlueTextBold(), null, null);
        jsBuilder.appendText(getTitle());
        jsBuilder.appendElementEnd("span");
        jsBuilder.appendElementEnd("div");
        jsBuilder.appendTable("0", "2", WizardContainer.css2().ListTable(), null, true, null);

        jsBuilder.appendElementStart("tr", null, null, null);
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        // The red asterisk marks name as the required field, matching the empty-name check in the
        // wizard's performFinish.
        jsBuilder.appendHTML("<span style='color:red'>*</span>" + Localization.getString("definition.name") + ":");
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        // The box is recreated on each render, so the wizard reads the most recently rendered one;
        // in update mode it is prefilled with the existing name.
        name = new JTextBox(null, getWizard().defaultData != null ? getWizard().defaultData.getName() : "", false, false,
                null);
        name.setFullSize();
        container.registerChild(name);
        name.render(jsBuilder);
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementEnd("tr");
        jsBuilder.appendElementStart("tr", null, null, null);
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), null, null);
        jsBuilder.appendText(Localization.getString("definition.revision") + Localization.getString("definition.colon"));
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), null, null);
        // Only a new baseline gets an editable revision; the wizard reads the name of this
        // editor's model data when creating.
        if (getWizard().defaultData == null) {
            revision = new JSRevisionEditor(false, false);
            revision.createModel(new JSRevision(), null, null, false, true, true, false);
            container.registerChild(revision);
            revision.render(jsBuilder);
        } else {
            // An existing baseline's base revision is fixed, shown in bold, and sent back
            // unchanged on update.
            jsBuilder.appendHTML("<span style='font-weight:bold'>" + getWizard().defaultData.getBaseRevision()
                    + "</span>");
        }
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementEnd("tr");
        jsBuilder.appendElementStart("tr", null, null, null);
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableFirstCell(), "vertical-align:top", null);
        jsBuilder.appendText(Localization.getString("definition.description") + ":");
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementStart("td", WizardContainer.css2().ListTableSecondCell(), "padding-right:2px", null);
        // In update mode the existing description is prefilled; otherwise the box starts empty.
        description = new JTextBox(null, getWizard().defaultData != null ? getWizard().defaultData.getDescription() : "",
                false, false, null);
        description.setFullSize();
        container.registerChild(description);
        description.render(jsBuilder);
        jsBuilder.appendElementEnd("td");
        jsBuilder.appendElementEnd("tr");
        jsBuilder.appendElementEnd("table");
        jsBuilder.appendElementEnd("div");
        container.setHTML(jsBuilder.toString());
        container.render(jsBuilder2);
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void cleanup() {
        // revision is null in update mode or before the first render, hence the check.
        if (revision != null) {
            revision.hide();
        }
    }

}
