/*
 * Lays out the time point form as a value list of six scalar fields (id, name, time,
 * earliestPlannedStart, closed, scope) followed by a description panel with a localized label and
 * edit caption. Field containers are routed by id: "description" maps to the panel's content cell,
 * every other id goes to the list. Only the description field is edited as a panel.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class TimePointFormLayouter
extends AbstractFormLayouter<TimePointForm> {
    
    /**
     * Holds the six scalar fields; also returned from getHandleOverField.
     */
    private MyValueList fieldsList;
    private FormPanel descriptionPanel;
    
    public TimePointFormLayouter(TimePointForm form) {
        super(form);
        this.fieldsList = new MyValueList(form, css().SimpleContainer());
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "name"));
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "time"));
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "earliestPlannedStart"));
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "closed"));
        this.fieldsList.addWidget(new ScalarFieldWidget(form, "scope"));
        descriptionPanel = new PreviewFormPanel(form, Localization.getString("field.TimePoint.description.label"),
                Localization.getString("definition.edit"));
        // The panel is registered as a child here; the field list is not.
        registerChild(descriptionPanel);
        descriptionPanel.setContent(new ScalarFieldWidget(form, "description"));
    }
    
    @Override
    protected Element getFieldContainer(String fieldId) {
        if ("description".equals(fieldId)) {
            return this.descriptionPanel.getContentTd();
        } else {
            // Ids outside the list come back as whatever the list's getFieldContainer returns for
            // them.
            return this.fieldsList.getFieldContainer(fieldId);
        }
    }
    
    @Override
    public boolean isPanelEditor(String fieldId) {
        return "description".equals(fieldId);
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        this.fieldsList.render(builder);
        this.descriptionPanel.render(builder);
        renderContainerEnd(builder);
    }
    
    @Nullable
    @Override
    protected MyValueList getHandleOverField() {
        return this.fieldsList;
    }
}
