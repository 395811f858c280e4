/*
 * Lays out a project form as a list of nine scalar fields followed by a separate description
 * panel. It also tells the form which DOM container holds each property's value or editor. The
 * description is the only property edited in a panel; every other property is resolved through the
 * field list.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class ProjectFormLayouter extends AbstractFormLayouter<ProjectForm> {

    /**
     * The order in which widgets are added to this list is the order in which the fields are
     * shown.
     */
    private final MyValueList fieldsList;
    private final FormPanel descriptionPanel;

    public ProjectFormLayouter(ProjectForm form) {
        super(form);
        // The field list uses the BitWiderContainer CSS class.
        fieldsList = new MyValueList(form, css().BitWiderContainer());
        fieldsList.addWidget(new ScalarFieldWidget(form, "name"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "lead"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "active"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "start"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "finish"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "trackerPrefix"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "url"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "lockWorkRecordsDate"));
        descriptionPanel = createDescriptionPanel();
    }

    private PreviewFormPanel createDescriptionPanel() {
        // The panel's title is the Project description field label, and its second text is the
        // localized edit label. The panel is registered as a child, and its content is a scalar
        // widget for description.
        PreviewFormPanel panel = new PreviewFormPanel(form, JSSharedUtil.getFieldLabel("Project", "description"), Localization.getString("definition.edit"));
        registerChild(panel);
        panel.setContent(new ScalarFieldWidget(form, "description"));
        return panel;
    }

    @Override
    protected Element getFieldContainer(String propertyId) {
        // The description maps to the panel's content cell. Any other id, including ones that are
        // not in the list, is passed on to the field list.
        if ("description".equals(propertyId)) {
            return descriptionPanel.getContentTd();
        }
        return fieldsList.getFieldContainer(propertyId);
    }

    @Override
    public boolean isPanelEditor(String editedProperty) {
        return "description".equals(editedProperty);
    }

    public void render(IHTMLJsBuilder sb) {
        // The output order, field list then description panel, is the order in which they appear
        // inside the container.
        renderContainerStart(sb);
        fieldsList.render(sb);
        descriptionPanel.render(sb);
        renderContainerEnd(sb);
    }

    @Override
    @Nullable
    protected MyValueList getHandleOverField() {
        // Only the field list is returned here, never the description panel.
        return fieldsList;
    }

}
