/*
 * Lays out a resource form. A two-field list (name and fullPath) comes first, followed by four
 * list panels: role assignments, user assignments, and the effective read-write and read-only
 * users and roles. The two assignment panels get the localized edit label, while the two
 * effective-permission panels are given null in its place. getFieldContainer and isPanelEditor
 * route each of these list properties to its panel, and route everything else to the field list.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class ResourceFormLayouter extends AbstractFormLayouter<ResourceForm> {

    private MyValueList fieldsList;
    private FormPanel usersPanel;
    private FormPanel rolesPanel;
    private FormPanel effRWPanel;
    private FormPanel effRPanel;

    public ResourceFormLayouter(ResourceForm form) {
        super(form);
        // The field list uses the SimpleContainer CSS class.
        fieldsList = new MyValueList(form, css().SimpleContainer());
        fieldsList.addWidget(new ScalarFieldWidget(form, "name"));
        fieldsList.addWidget(new ScalarFieldWidget(form, "fullPath"));

        rolesPanel = new PreviewFormPanel(form, Localization.getString("field.Resource.rolesAssignment.label"), Localization.getString("definition.edit"));
        // Each panel is registered as a child right after it is created, before its content widget
        // is set.
        registerChild(rolesPanel);
        rolesPanel.setContent(new ListFieldWidget(form, "rolesAssignment"));

        usersPanel = new PreviewFormPanel(form, Localization.getString("field.Resource.usersAssignment.label"), Localization.getString("definition.edit"));
        registerChild(usersPanel);
        usersPanel.setContent(new ListFieldWidget(form, "usersAssignment"));
        

        // Null is passed where the assignment panels pass the edit label.
        effRWPanel = new PreviewFormPanel(form, Localization.getString("field.Resource.usersAndRolesWithReadAndWritePermission.label"), null);
        registerChild(effRWPanel);
        effRWPanel.setContent(new ListFieldWidget(form, "usersAndRolesWithReadAndWritePermission"));
        effRPanel = new PreviewFormPanel(form, Localization.getString("field.Resource.usersAndRolesWithReadPermission.label"), null);
        registerChild(effRPanel);
        effRPanel.setContent(new ListFieldWidget(form, "usersAndRolesWithReadPermission"));
    }

    @Override
    protected Element getFieldContainer(String propertyId) {
        // The four list properties map to their panels' content cells. Anything else, e.g. "name"
        // or "fullPath", is looked up in the field list.
        if ("usersAssignment".equals(propertyId)) {
            return usersPanel.getContentTd();
        }
        if ("rolesAssignment".equals(propertyId)) {
            return rolesPanel.getContentTd();
        }
        if ("usersAndRolesWithReadAndWritePermission".equals(propertyId)) {
            return effRWPanel.getContentTd();
        }
        if ("usersAndRolesWithReadPermission".equals(propertyId)) {
            return effRPanel.getContentTd();
        }
        return fieldsList.getFieldContainer(propertyId);
    }

    @Override
    public boolean isPanelEditor(String editedProperty) {
        // Returns true for five names: the two assignment lists, the two effective-permission
        // lists, and overridenInSubfolders. getFieldContainer resolves overridenInSubfolders
        // through the field list.
        if ("usersAssignment".equals(editedProperty)) {
            return true;
        } else if ("rolesAssignment".equals(editedProperty)) {
            return true;
        } else if ("overridenInSubfolders".equals(editedProperty)) {
            return true;
        } else if ("usersAndRolesWithReadAndWritePermission".equals(editedProperty)) {
            return true;
        } else if ("usersAndRolesWithReadPermission".equals(editedProperty)) {
            return true;
        }
        return false;
    }

    public void render(IHTMLJsBuilder sb) {
        renderContainerStart(sb);
        fieldsList.render(sb);
        // The roles panel is rendered before the users panel, even though the users panel is
        // created second; rendering order alone decides the order on the page.
        rolesPanel.render(sb);
        usersPanel.render(sb);
        effRWPanel.render(sb);
        effRPanel.render(sb);
        renderContainerEnd(sb);
    }

    @Override
    @Nullable
    protected MyValueList getHandleOverField() {
        // Only the field list is returned here, never any of the four panels.
        return fieldsList;
    }

}
