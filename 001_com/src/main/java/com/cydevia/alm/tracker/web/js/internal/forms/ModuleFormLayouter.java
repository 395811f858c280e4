/*
 * Lays out a module form's fields in one background section, with status first when asked for and
 * then the form's custom fields. render wraps the section, drawn by LayouterFactory with this
 * object as layout client, in a full-width container. Widgets that the factory registers through
 * registerLayoutClientChild are tracked, so the next render unregisters them before drawing again.
 * Field containers are found by element id, and every field is served by a new FieldWidget.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.ILayoutClient;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.LayouterFactory;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleForm;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Layouter for module forms
 */
public class ModuleFormLayouter extends AbstractFormLayouter<ModuleForm> implements ILayoutClient {

    @NotNull
    private List<IHTMLJsWidget> registeredLayoutClientChildren = new ArrayList<IHTMLJsWidget>();
    @NotNull
    private final BackgroundSection section;

    public ModuleFormLayouter(@NotNull ModuleForm form, boolean showStatus) {
        super(form);
        // The field list is fixed here; fields added to the form later are not laid out.
        section = new BackgroundSection(getFieldIds(showStatus));
    }

    @NotNull
    private ArrayList<String> getFieldIds(boolean showStatus) {
        ArrayList<String> result = new ArrayList<String>();

        if (showStatus) {
            result.add("status");
        }
        final Set<String> customFieldIds = form.getCustomFieldIds();
        // A form without custom fields yields only status, or an empty list when status is not
        // shown.
        if (customFieldIds != null) {
            result.addAll(customFieldIds);
        }
        return result;
    }

    @Nullable
    @Override
    protected Element getFieldContainer(String fieldId) {
        // For field "status" this looks up "FIELD_status"; it returns null when no such element is
        // in the document.
        Element element = Document.get().getElementById("FIELD_" + fieldId);
        return element;
    }

    @Override
    public void requiredChanged(@NotNull String fieldId) {
        LayouterFactory.getInstance().requiredChanged(section, fieldId);
    }

    @Override
    public boolean isPanelEditor(String fieldId) {
        return false;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        renderContainerStart(builder, "width: 100%");
        // Children from the previous render are unregistered before the list is cleared, so
        // repeated renders do not pile up registered widgets.
        unRegisterChildren(registeredLayoutClientChildren);
        registeredLayoutClientChildren.clear();
        LayouterFactory.getInstance().render(section, builder, this , null);
        renderContainerEnd(builder);
    }

    @Override
    protected boolean guessHandleOverField() {
        return true;
    }

    @Override
    public IHTMLJsWidget getWidgetForField(String fieldId) {
        return new FieldWidget(form, fieldId);
    }

    @Override
    public void registerLayoutClientChild(IHTMLJsWidget child) {
        registeredLayoutClientChildren.add(child);
        registerChild(child);
    }

    @Override
    public boolean hasWidgetForField(String fieldId) {
        return true;
    }
}
