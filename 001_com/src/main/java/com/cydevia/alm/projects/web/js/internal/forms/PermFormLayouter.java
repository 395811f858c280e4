/*
 * Lays out one of two perm forms, chosen by the constructor flag. A settable perm gets id, label
 * and description in a field list, plus a separate editable panel for applicableRoles. Any other
 * perm gets title, query and description, and has no panel. getFieldContainer directs
 * applicableRoles to the panel's content cell and every other field to the list.
 */
package com.cydevia.alm.projects.web.js.internal.forms;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.Nullable;

/**
 * Layouter of the permission form. Fields are rendered in a single list; when the permission can be set, the applicable
 * roles field is rendered in a separate panel (see {@link #isPanelEditor(String)}).
 */
public class PermFormLayouter extends AbstractFormLayouter<PermForm> {

    private final MyValueList fieldsList = new MyValueList(form, css().DoubleWideContainer());

    /**
     * Null when the perm cannot be set; render checks for this before drawing the panel.
     */
    private final FormPanel rolesPanel;

    public PermFormLayouter(PermForm permForm, boolean canBeSet) {
        super(permForm);
        if (canBeSet) {
            fieldsList.addWidget(new ScalarFieldWidget(form, "id"));
            fieldsList.addWidget(new ScalarFieldWidget(form, "label"));
            // The description is rendered through the form's renderDescription instead of the
            // default field rendering.
            fieldsList.addWidget(new FieldWidget(form, "description") {
                @Override
                public void render(IHTMLJsBuilder builder) {
                    permForm.renderDescription(builder);
                }
            });
            // The panel carries the localized field label and an edit action, and holds a list
            // widget for the applicable roles.
            rolesPanel = new PreviewFormPanel((PreviewForm) form, JSSharedUtil.getFieldLabel("Perm", "applicableRoles"), Localization.getString("definition.edit"));
            registerChild(rolesPanel);
            rolesPanel.setContent(new ListFieldWidget(form, "applicableRoles"));
        } else {
            fieldsList.addWidget(new ScalarFieldWidget(form, "title"));

            fieldsList.addWidget(new FieldWidget(form, "query"));
            fieldsList.addWidget(new FieldWidget(form, "description") {
                @Override
                public void render(IHTMLJsBuilder builder) {
                    permForm.renderDescription(builder);
                }
            });
            rolesPanel = null;
        }
    }

    @Override
    protected Element getFieldContainer(String id) {
        // applicableRoles is edited inside the panel, so its container is the panel's content cell
        // rather than a list entry.
        if ("applicableRoles".equals(id)) {
            return rolesPanel.getContentTd();
        }
        return fieldsList.getFieldContainer(id);
    }

    @Override
    public boolean isPanelEditor(String id) {
        return "applicableRoles".equals(id);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder);
        fieldsList.render(builder);
        // The roles panel exists only for perms that can be set.
        if (rolesPanel != null) {
            rolesPanel.render(builder);
        }
        renderContainerEnd(builder);
    }

    @Override
    @Nullable
    protected MyValueList getHandleOverField() {
        return fieldsList;
    }

}
