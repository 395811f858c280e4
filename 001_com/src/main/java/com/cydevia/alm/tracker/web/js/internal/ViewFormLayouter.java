/*
 * Lays out the view form: id, name and scope as a value list, and roles in a separate panel with
 * its own title and edit label. getFieldContainer sends each field's editor to the matching place.
 * render writes the list and then the panel between the container start and end.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

public class ViewFormLayouter extends AbstractFormLayouter<ViewForm> {

    private MyValueList fieldsList;
    private PreviewFormPanel descriptionPanel;
    private PreviewFormPanel rolesPanel;

    public ViewFormLayouter(final ViewForm viewForm) {
        super(viewForm);
        this.fieldsList = new MyValueList(viewForm, css().SimpleContainer());
        this.fieldsList.addWidget(new ScalarFieldWidget(viewForm, "id"));
        this.fieldsList.addWidget(new ScalarFieldWidget(viewForm, "name"));
        this.fieldsList.addWidget(new ScalarFieldWidget(viewForm, "scope"));
        this.rolesPanel = new PreviewFormPanel(viewForm, Localization.getString("administration.portal.limitedToRoles"),
                Localization.getString("definition.edit"));
        registerChild(this.rolesPanel);
        // The roles list widget is given the same label as the panel title.
        final ListFieldWidget lfw = new ListFieldWidget(viewForm, "roles");
        lfw.fieldLabel = Localization.getString("administration.portal.limitedToRoles");
        this.rolesPanel.setContent(lfw);
    }

    @Override
    protected Element getFieldContainer(final String fieldId) {
        // Roles is the only field placed in the panel's content cell, and the only one reported as
        // a panel editor; every other id is resolved by the value list.
        if ("roles".equals(fieldId)) {
            return this.rolesPanel.getContentTd();
        }
        return this.fieldsList.getFieldContainer(fieldId);
    }

    @Override
    public boolean isPanelEditor(final String fieldId) {
        return "roles".equals(fieldId);
    }

    @Override
    public void render(final IHTMLJsBuilder hb) {
        renderContainerStart(hb);
        this.fieldsList.render(hb);
        this.rolesPanel.render(hb);
        renderContainerEnd(hb);
    }

    @Nullable
    @Override
    protected MyValueList getHandleOverField() {
        return this.fieldsList;
    }

}
