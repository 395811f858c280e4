/*
 * Lays out the time point form: name, id and time in a field list, the description in a wizard
 * panel, and the form's Add button last, all inside the standard container. getFieldContainer and
 * isPanelEditor both route only "description" to the panel's content cell.
 */
package com.cydevia.portal.js.wizards.newproject;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.wizards.WizardFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class TimePointWizardFormLayouter extends AbstractFormLayouter<TimePointWizardForm> {
    
    private AbstractFormLayouter.MyValueList fieldsList;
    
    private FormPanel descriptionPanel;
    
    public TimePointWizardFormLayouter(TimePointWizardForm form) {
        super(form);
        fieldsList = new AbstractFormLayouter.MyValueList(form, css().SimpleContainer());
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "name"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "id"));
        fieldsList.addWidget(new AbstractFormLayouter.ScalarFieldWidget(form, "time"));
        
        descriptionPanel = new WizardFormPanel(form, Localization.getString("field.TimePoint.description.label"), true);
        registerChild(descriptionPanel);
        descriptionPanel.setContent(new AbstractFormLayouter.ScalarFieldWidget(form, "description"));
        
    }
    
    @Override
    protected Element getFieldContainer(String fieldId) {
        if ("description".equals(fieldId)) {
            // Must match where the panel renders its content, consistent with isPanelEditor.
            return descriptionPanel.getContentTd();
        }
        return fieldsList.getFieldContainer(fieldId);
    }
    
    @Override
    public boolean isPanelEditor(String fieldId) {
        return "description".equals(fieldId);
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        fieldsList.render(builder);
        descriptionPanel.render(builder);
        // The button is created in the form's constructor after this layouter, so rendering must
        // happen only once that constructor has finished.
        form.getButton().render(builder);
        renderContainerEnd(builder);
    }
    
    @Nullable
    @Override
    protected MyValueList getHandleOverField() {
        // Returns the field list to the base layouter for its field handling.
        return this.fieldsList;
    }
    
}
