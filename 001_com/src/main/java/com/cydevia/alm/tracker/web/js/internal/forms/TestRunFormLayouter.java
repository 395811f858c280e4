/*
 * Renders the test run form as a title header, a two-column field section, an optional custom
 * fields panel, then test parameters, comments and, on rich pages only, attachments sections, each
 * drawn through the LayouterFactory singleton. During render, field ids are mapped to widgets in
 * the widgets map, and the factory reads that map back through getWidgetForField and
 * hasWidgetForField. getFieldContainer, requiredChanged and visibilityChanged depend on state set
 * by render (section, customFieldsList), so they only reach fields after a render has run.
 * Children the factory registers are recorded so the next render can unregister them first.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.HorizontalSection;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.ILayoutClient;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.LayouterFactory;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class TestRunFormLayouter extends AbstractFormLayouter<TestRunForm> implements ILayoutClient {

    /**
     * Inline CSS for the h2 header emitted by TestRunFormTitleBuilder; package-private so the
     * builder can read it.
     */
    static final String TITLE_STYLE = "color: #0F4B8F;" +
            "font-size: 32px;" +
            "font-weight: bold;" +
            "border-bottom: 4px solid #D8EBFF;" +
            "margin-left: 10px;" +
            "margin-right: 10px;";
    /**
     * Field id to widget. Entries are added while rendering and overwritten by put on each
     * re-render, never removed.
     */
    @NotNull
    private HashMap<String, IHTMLJsWidget> widgets = new HashMap<String, IHTMLJsWidget>();
    /**
     * Children registered through registerLayoutClientChild during the latest render; render
     * unregisters and clears them before drawing again.
     */
    private List<IHTMLJsWidget> registeredLayoutClientChildren = new ArrayList<IHTMLJsWidget>();
    /**
     * Fields section built by the latest render; null until render has run, and passed to the
     * factory on required and visibility changes.
     */
    private ILayoutSection section;
    private HTMLSimpleContainer title = createSimpleContainer();
    private JSPreviewPanel customFieldsPanel;
    /**
     * Custom fields from the latest render, or null when getCustomFields returned none.
     */
    private MyValueList customFieldsList;

    public TestRunFormLayouter(TestRunForm form) {
        super(form);
        // Created once here and reused by every render, which only swaps its content.
        this.customFieldsPanel = createCustomFieldsPanel();
    }

    @NotNull
    private String getTitleHtml() {
        // createField registers the title widget under "title", so getFieldContainer resolves it
        // to the cell with id FIELD_title that the builder emits.
        return (new TestRunFormTitleBuilder(this.form, createField("title"))).build();
    }

    @NotNull
    private ScalarFieldWidget createField(final String fieldId) {
        ScalarFieldWidget widget = new ScalarFieldWidget(this.form, fieldId);
        widgets.put(fieldId, widget);
        return widget;
    }

    /**
     * Registers one ScalarFieldWidget per key and wraps the same key list in a BackgroundSection;
     * a repeated key replaces the earlier widget.
     */
    private BackgroundSection createFields(final ArrayList<String> fields) {
        BackgroundSection result = new BackgroundSection(fields);
        for (String key : fields) {
            ScalarFieldWidget widget = new ScalarFieldWidget(this.form, key);
            widgets.put(key, widget);
        }
        return result;
    }

    @Override
    protected Element getFieldContainer(String fieldId) {
        // Registered ids resolve by DOM id, e.g. "status" looks up element "FIELD_status", so this
        // only finds the element once that markup is in the document.
        if (widgets.keySet().contains(fieldId)) {
            return Document.get().getElementById("FIELD_" + fieldId);
        }
        // Ids not in the map fall through to the custom fields list; with no list the result is
        // null.
        if (customFieldsList != null) {
            return customFieldsList.getFieldContainer(fieldId);
        }
        return null;
    }

    @Override
    public boolean isPanelEditor(String fieldId) {
        return JSTestRun.EDITOR_PANEL_FIELDS.contains(fieldId);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Unregistering before the factory renders again keeps repeated renders from piling up
        // child registrations.
        unRegisterChildren(registeredLayoutClientChildren);
        registeredLayoutClientChildren.clear();
        renderContainerStart(builder);

        title.setHTMLContent(getTitleHtml());
        title.render(builder);

        // A template shows the document, query and project span fields regardless of its own
        // flags.
        boolean template = form.getData().isTemplate();
        LayouterFactory layouterFactory = LayouterFactory.getInstance();
        section = getFieldsSection(template || form.getData().isShowDocumentField(), template || form.getData().isShowQueryField(),
                template || form.getData().isShowProjectSpanField());
        LayouterFactory.getInstance().render(section, builder, this);

        // The custom fields panel is rendered only when getCustomFields returns a list.
        customFieldsList = getCustomFields();
        if (customFieldsList != null) {
            this.customFieldsPanel.setContent(customFieldsList);
            this.customFieldsPanel.render(builder);
        }
        // Sections are emitted in call order, so test parameters always follow the custom fields
        // and attachments come last.
        layouterFactory.render(createTestParametersSection(), builder, this);
        layouterFactory.render(createCommentsSection(), builder, this);
        if (form.getData().isRichPage()) {
            layouterFactory.render(createAttachmentsSection(), builder, this);
        }
        renderContainerEnd(builder);
    }

    @NotNull
    private ILayoutSection createTestParametersSection() {
        widgets.put("testParameters", new ScalarFieldWidget(form, "testParameters"));
        return new ComplexFieldSection("testParameters");
    }

    @NotNull
    private ILayoutSection createCommentsSection() {
        widgets.put("comments", new ListFieldWidget(form, "comments"));
        return new ComplexFieldSection("comments");
    }

    @NotNull
    private ILayoutSection createAttachmentsSection() {
        widgets.put("attachments", new ListFieldWidget(form, "attachments"));
        return new ComplexFieldSection("attachments");
    }

    /**
     * Left column is fixed at 420px, right column uses the default width. Example: a non-template
     * rich page with all three flags false gives left author, project, type, template,
     * selectTestCasesBy, useReportFromTemplate and right status, groupId, summaryDefect,
     * finishedOn, keepInHistory.
     */
    private ILayoutSection getFieldsSection(boolean showDocumentField, boolean showQueryField,
            boolean showProjectSpanField) {
        ArrayList<String> leftFields = new ArrayList<String>();
        leftFields.add("author");
        leftFields.add("project");
        leftFields.add("type");
        // Templates get the idPrefix field; ordinary test runs get the template field instead.
        if (form.getData().isTemplate()) {
            leftFields.add("idPrefix");
        } else {
            leftFields.add("template");
        }
        leftFields.add("selectTestCasesBy");
        if (showProjectSpanField) {
            leftFields.add("projectSpan");
        }
        if (showDocumentField) {
            leftFields.add("document");
        }
        if (showQueryField) {
            leftFields.add("query");
        }
        if (form.getData().isRichPage()) {
            leftFields.add("useReportFromTemplate");
        }
        BackgroundSection left = createFields(leftFields);
        left.setWidthInPx(420);

        ArrayList<String> rightFields = new ArrayList<String>();
        rightFields.add("status");
        rightFields.add("groupId");
        rightFields.add("summaryDefect");
        rightFields.add("finishedOn");
        rightFields.add("keepInHistory");
        BackgroundSection right = createFields(rightFields);

        return new HorizontalSection(false, left, right);
    }

    @Override
    protected boolean guessHandleOverField() {
        return true;
    }

    @Override
    public void requiredChanged(@NotNull String fieldId) {
        // Required changes reach the main section through the factory, and the custom list only
        // when it holds a container for that field.
        LayouterFactory.getInstance().requiredChanged(section, fieldId);
        if (customFieldsList != null && customFieldsList.getFieldContainer(fieldId) != null) {
            customFieldsList.requiredChanged(fieldId);
        }
    }

    public void visibilityChanged(String fieldId) {
        // Only the main section is told about visibility changes; the custom fields list is not.
        LayouterFactory.getInstance().visibilityChanged(section, fieldId);
    }

    @Override
    public void registerLayoutClientChild(IHTMLJsWidget child) {
        // Recorded so the next render can unregister it.
        registeredLayoutClientChildren.add(child);
        registerChild(child);
    }

    @Override
    public IHTMLJsWidget getWidgetForField(String fieldId) {
        // Null for any id no render has registered.
        return widgets.get(fieldId);
    }

    @Override
    public boolean hasWidgetForField(String fieldId) {
        return widgets.containsKey(fieldId);
    }
}
