/*
 * Builds the plan form's HTML in a fixed order: title, general fields, description panel,
 * configuration panel and custom fields. Field sections are lists of field ids; each id passed to
 * createField gets a ScalarFieldWidget stored in the widgets map. The LayoutClient given to
 * LayouterFactory looks widgets up in that map. getFieldContainer finds a field's element by the
 * id "FIELD_" plus the field id for mapped fields, uses the description panel for the description
 * and otherwise asks the custom fields list. The configuration content recomputes its section
 * every time it renders, and PlanForm calls setConfigurationContent when the calculation type
 * changes.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.VerticalSection;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.ILayoutClient;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.LayouterFactory;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormPanel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.js.viewers.forms.PreviewFormPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Layouter for the Plan Form
 */
public class PlanFormLayouter extends AbstractFormLayouter<PlanForm> {

    @NotNull
    private final HTMLSimpleContainer title;
    @NotNull
    private final FormPanel descriptionPanel;
    @NotNull
    private final JSPreviewPanel configurationPanel;
    @NotNull
    private final JSPreviewPanel customFieldsPanel;
    private AbstractFormLayouter.MyValueList customFieldsList;
    /**
     * Keyed by field id; a later createField for the same id replaces the earlier widget, and
     * entries stay from one render to the next.
     */
    private HashMap<String, IHTMLJsWidget> widgets = new HashMap<String, IHTMLJsWidget>();

    public PlanFormLayouter(PlanForm form) {
        super(form);
        title = createSimpleContainer();
        descriptionPanel = createDescriptionPanel();
        configurationPanel = createConfigurationPanel();
        customFieldsPanel = createCustomFieldsPanel();
    }

    @NotNull
    private PreviewFormPanel createDescriptionPanel() {
        // The cast holds because the form is a PlanForm, which extends PreviewForm; the panel
        // shows the description through its own scalar widget.
        PreviewFormPanel panel = new PreviewFormPanel((PreviewForm<?, ?, ?>) form, Localization.getString("form.plan.description"), Localization.getString("definition.edit")); //$NON-NLS-1$ //$NON-NLS-2$
        registerChild(panel);
        panel.setContent(new ScalarFieldWidget(form, "description")); //$NON-NLS-1$
        return panel;
    }

    @NotNull
    private JSPreviewPanel createConfigurationPanel() {
        JSPreviewPanel panel = new JSPreviewPanel(Localization.getString("form.plan.configuration"), true); //$NON-NLS-1$
        registerChild(panel);
        return panel;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The order here is the order of the sections in the page.
        renderContainerStart(builder);
        renderTitle(builder);
        renderFields(builder);
        renderDescription(builder);
        renderConfiguration(builder);
        renderCustomFields(builder);
        renderContainerEnd(builder);
    }

    private void renderCustomFields(IHTMLJsBuilder builder) {
        // Recomputed on each render; when null, the panel is skipped and getFieldContainer cannot
        // fall back to custom fields.
        customFieldsList = getCustomFields();
        if (customFieldsList != null) {
            customFieldsPanel.setContent(customFieldsList);
            customFieldsPanel.render(builder);
        }
    }

    private void renderConfiguration(IHTMLJsBuilder builder) {
        // Content is reset before each render so it reflects the current calculation type.
        setConfigurationContent();
        configurationPanel.render(builder);
    }

    void setConfigurationContent() {
        configurationPanel.setContent(new IHTMLWidget() {
            @Override
            public void render(IHTMLBuilder builder) {
                LayouterFactory.getInstance().render(getConfigurationSection(), builder, new LayoutClient());
            }});
    }

    private void renderDescription(IHTMLJsBuilder builder) {
        descriptionPanel.render(builder);
    }

    private void renderFields(IHTMLJsBuilder builder) {
        LayouterFactory.getInstance().render(getFieldsSection(), builder, new LayoutClient());
    }

    private void renderTitle(IHTMLJsBuilder builder) {
        title.setHTMLContent(getTitleHtml());
        title.render(builder);
    }

    @NotNull
    private String getTitleHtml() {
        // createField also puts "name" into the widgets map, so its container resolves by element
        // id like the other fields.
        return new PlanFormTitleBuilder(form, createField("name")).build();
    }

    @NotNull
    private ILayoutSection getFieldsSection() {
        // Templates get a shorter field set without template, parent, status or dates.
        return (form.getData().isTemplate()) ? getTemplateFieldsSection() : getPlanFieldsSection();
    }

    @NotNull
    private ILayoutSection getPlanFieldsSection() {

        StrictListImpl<String> leftSectionFields = new StrictListImpl<String>(new String[] {"id", "template"  , "author"  , "project" , "parent"   });
        // "useReportFromTemplate" is appended to the left column only for rich page plans.
        if(form.getData().isRichPagePlan) {
            leftSectionFields.add("useReportFromTemplate");
        }

        ILayoutSection leftSection = createSection(leftSectionFields.toArray(new String[leftSectionFields.size()]));
        ILayoutSection rightSection = createSection("status", "startDate", "dueDate", "capacity" , "startedOn", "finishedOn");
        return new HorizontalSection(false, leftSection, rightSection);

    }

    @NotNull
    private ILayoutSection getTemplateFieldsSection() {
        StrictListImpl<String> leftSectionFields = new StrictListImpl<String>(new String[] {"id"  , "author"  , "project"});
        if(form.getData().isRichPagePlan) {
            leftSectionFields.add("useReportFromTemplate");
        }
        ILayoutSection leftSection = createSection(leftSectionFields.toArray(new String[leftSectionFields.size()]));
        // The template's right column stacks capacity above color and sort order.
        ILayoutSection rightSection = new VerticalSection(createSection("capacity" ),createSection("color", "sortOrder" ));
        return new HorizontalSection(false, leftSection, rightSection);
    }

    @NotNull
    private HorizontalSection getConfigurationSection() {
        ILayoutSection leftSection = createSection("projectSpan", "allowedTypes", "prioritizationField", "defaultEstimate");
        // The right column depends on visibility; for example a custom-field based calculation
        // gives [calculationType, estimationField].
        ILayoutSection rightSection = createSection(getCalculationFieldIds());
        return new HorizontalSection(false, leftSection, rightSection);
    }

    @NotNull
    private ArrayList<String> getCalculationFieldIds() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("calculationType");
        // Both optional fields go through form.isFieldVisible, so they follow the calculation type
        // the form currently sees, including unsaved edits.
        if(form.isFieldVisible("estimationField")) {
            list.add("estimationField");
        }
        if(form.isFieldVisible("previousTimeSpent")) {
            list.add("previousTimeSpent");
        }
        return list;
    }

    @NotNull
    private BackgroundSection createSection(String ... fieldIds) {
        // Copies the varargs into a list for the list-based overload.
        ArrayList<String> list = new ArrayList<String>();
        for (final String fieldId : fieldIds) {
            list.add(fieldId);
        }
        return createSection(list);
    }

    @NotNull
    private BackgroundSection createSection(ArrayList<String> fieldIds) {
        // Widgets are registered before the section is built, because the section holds only ids
        // and the LayoutClient finds widgets through the map.
        for (String fieldId : fieldIds) {
            createField(fieldId);
        }
        return new BackgroundSection(fieldIds);
    }

    @NotNull
    private ScalarFieldWidget createField(String fieldId) {
        ScalarFieldWidget widget = new ScalarFieldWidget(form, fieldId);
        widgets.put(fieldId, widget);
        return widget;
    }

    @Override
    protected Element getFieldContainer(String fieldId) {
        if ("description".equals(fieldId)) {
            return descriptionPanel.getContentTd();
        }

        if(widgets.keySet().contains(fieldId)) {
            // Depends on the rendered element having the id "FIELD_" plus the field id, for
            // example "FIELD_status"; getElementById returns null if that element is not in the
            // document.
            return Document.get().getElementById("FIELD_" + fieldId);
        }
        // Ids not known to this layouter are looked up in the custom fields list, or give null
        // when there is none.
        if (customFieldsList != null) {
            return customFieldsList.getFieldContainer(fieldId);
        }
        return null;
    }

    @Override
    public boolean isPanelEditor(String fieldId) {
        // No field in this form is edited inside a panel.
        return false;
    }

    @Override
    protected boolean guessHandleOverField() {
        return true;
    }
    
    private class LayoutClient implements ILayoutClient {
        @Override
        public void registerLayoutClientChild(IHTMLJsWidget child) {
        }
        
        @Override
        public IHTMLJsWidget getWidgetForField(String fieldId) {
            // Returns null for an id that was never passed to createField.
            return widgets.get(fieldId);
        }
        
        @Override
        public AbstractForm getForm() {
            return form;
        }
        
        @Override
        public boolean hasWidgetForField(String fieldId) {
            return widgets.containsKey(fieldId);
        }
    }
}
