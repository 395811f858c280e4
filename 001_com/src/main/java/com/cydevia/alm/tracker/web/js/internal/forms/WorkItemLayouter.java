/*
 * Builds the HTML for a work item form into a builder and serves as the layout client that
 * supplies a widget for each field ID. render sends the autofill filter markup to the form, then
 * writes warning blocks, notices and the title section, then renders the compiled layout through
 * LayouterFactory. LayouterFactory registers child widgets during that call, and those widgets are
 * unregistered at the start of the next render. The four title HTML fragments and the CSS bundle
 * are static, built once and shared by every instance. When the decorator reports a change for
 * this item, a listener rewrites only the decoration span in the live DOM.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.portal.web.shared.layouts.ILayoutSection;
import com.cydevia.alm.portal.web.shared.layouts.sections.ComplexFieldSection;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.ILayoutClient;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.LayouterFactory;
import com.cydevia.alm.tracker.web.js.internal.forms.layout.filter.AutofillComposite;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.ui.shared.HasEncodedUrl;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form layouter for WorkItemPreview. LayouterFactory calls the ILayoutClient methods (widget
 * lookup, required changes, child registration) while render is running.
 */
public class WorkItemLayouter extends AbstractFormLayouter<WorkItemPreview> implements ILayoutClient {

    /**
     * Class names from WorkItemLayouter.css, written as class attributes into the generated HTML;
     * obtain them through css2() so the stylesheet is injected first.
     */
    public interface CSS extends CssResource {
        String TitleSection();

        String Title();

        String CopyButton();

        String InfoTable();

        String Arrow();

        String InfoTableTd();

        String SuspectMessage();

        String UnreferencedMessage();
    }

    /**
     * Callbacks handed to AutofillComposite so it can ask the form about autofill and reset it
     * without calling the form directly.
     */
    public interface IFormAccessor {
        boolean isSwitchPossible();

        List<String> getAutofillLabels();

        void resetAutofill();
    }

    /**
     * GWT client bundle that binds the CSS interface to its stylesheet; css2 instantiates it with
     * GWT.create.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("WorkItemLayouter.css")
        CSS css();
    }

    /**
     * Shared by all layouter instances; stays null until the first css2 call.
     */
    private static CssBundle cssBundle;
    /**
     * The four title fragments are built once by prepareTitleHTML and spliced into
     * renderHeaderTitle. Each opens tags that renderHeaderTitle closes later. A non-null
     * titleHtmlPrefix means all four are ready.
     */
    private static String titleHtmlPrefix;
    private static String titleHtmlRowStart;
    private static String titleHtmlTitleCell;
    private static String titleHtmlTitleCellContent;
    /**
     * Compiles and caches the layout section that render, requiredChanged and isPanelEditor read.
     */
    private final WorkItemLayouterModel model;
    private AutofillComposite autofillComposite;
    private JSPopupButton copyButton;
    /**
     * Mouseover/mouseout handler references; they do nothing until renderHeaderTitle passes them
     * to appendTable for the title table, which makes hovering the title show the copy button.
     */
    private ArrayList titleHandlers;
    /**
     * Id returned when the incompatible-custom-fields div was written;
     * hideIncompatibleCustomFieldsWidgets uses it to hide that div and then sets it back to null.
     */
    private String incompatibleCustomFieldsDivId;
    private JButton resetAllButton;
    private LinkingDecorator linkingDecorator;
    /**
     * Id of the span that wraps the decoration icon. updateDecoration looks it up, and
     * addDecoration writes the same id as a literal, so the two must stay equal.
     */
    private static final String DECORATION_CONTAINER_ID = "cydevia_decoration_container";

    /**
     * On the first call this creates the bundle and injects the stylesheet into the page; later
     * calls return the cached CSS.
     */
    public static final CSS css2() {
        if (cssBundle == null) {
            cssBundle = GWT.create(CssBundle.class);
            cssBundle.css().ensureInjected();
        }
        return cssBundle.css();
    }

    public WorkItemLayouter(final WorkItemPreview form, LinkingDecorator linkingDecorator) {
        super(form);
        this.linkingDecorator = linkingDecorator;
        // Only registered when a decorator is supplied. A null set means the change is not limited
        // to particular URIs, so the decoration is redrawn; otherwise it is redrawn only when the
        // set contains this item's URI (null if the form has no data).
        if (linkingDecorator != null) {
            linkingDecorator.addDecorationListener(new Decorator.DecorationListener() {
                @Override
                public void decorationChanged(@Nullable Set<String> uris) {
                    String uri = form.getData() != null ? form.getData().getUri() : null;
                    if (uris == null || uris.contains(uri)) {
                        updateDecoration();
                    }
                }
            });
        }
        // The model has to exist before AutofillComposite is created, because the composite
        // receives it.
        this.model = new WorkItemLayouterModel(form);
        // Builds the shared title fragments before any render uses them; this also calls css2 and
        // so injects the stylesheet.
        prepareTitleHTML();
        this.autofillComposite = new AutofillComposite(this.model, new IFormAccessor() {
            @Override
            public boolean isSwitchPossible() {
                return form.checkAddedOrUpdatedAttachments();
            }

            @Override
            public List<String> getAutofillLabels() {
                return form.getAutofillLabels();
            }

            @Override
            public void resetAutofill() {
                // Clears the form's autofill value and refreshes the form so it renders again
                // without it.
                form.autofill = null;
                form.refresh();
            }
        });
        // Registered as a child so the layouter manages the composite along with its own widgets.
        registerChild(this.autofillComposite);
        this.titleHandlers = new ArrayList();
        // Handlers are registered here only once; each render reattaches the same references to
        // the freshly written title table.
        this.titleHandlers.add(registerEventHandler("mouseover", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                WorkItemLayouter.this.displayCopyButton(true);
            }
        }, false));
        this.titleHandlers.add(registerEventHandler("mouseout", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                WorkItemLayouter.this.displayCopyButton(false);
            }
        }, false));
        // Created once and re-rendered into the incompatible-fields block on every render; its
        // visibility is set again each time.
        this.resetAllButton = new JButton(Localization.getString("form.workitem.button.incompatibleCustomFields.resetAll.label"), null, Localization.getString("form.workitem.button.incompatibleCustomFields.resetAll.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node node) {
                WorkItemLayouter.this.resetAllIncompatibleFields();
            }
        }, false, null);
        registerChild(this.resetAllButton);
    }

    /**
     * The order matters. Filter content goes to the form, outside the builder. Children from the
     * previous layout are unregistered and the list is cleared before LayouterFactory renders,
     * because the factory calls registerLayoutClientChild for each new widget. Without the clear,
     * widgets from earlier renders would pile up.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        renderFilterWidget();
        renderContainerStart(builder);
        renderHeaderTitle(builder);
        unRegisterChildren(this.registeredLayoutClientChildren);
        this.registeredLayoutClientChildren.clear();
        // Recompiles only when the model says it has to; otherwise the last compiled section is
        // rendered again.
        this.model.compileLayoutIfRequired();
        LayouterFactory.getInstance().render(this.model.getLastCompiledLayout(), builder, this);
        renderContainerEnd(builder);
    }

    /**
     * Autofill markup goes into its own builder and reaches the form as a string. When autofill is
     * off, null removes any filter content left from a previous render.
     */
    private void renderFilterWidget() {
        if (this.autofillComposite.isAutofillEnabled()) {
            IHTMLBuilder b = new HTMLBuilder();
            this.autofillComposite.render(b);
            this.form.setFilterContent(b.toString());
            return;
        }
        this.form.setFilterContent(null);
    }

    @Override
    protected boolean guessHandleOverField() {
        return true;
    }

    /**
     * Field containers are looked up by the id "FIELD_" plus the field id, so "status" gives
     * "FIELD_status". Returns null when the document has no such element.
     */
    @Override
    protected Element getFieldContainer(String id) {
        Element ret = Document.get().getElementById("FIELD_" + id);
        return ret;
    }

    @Override
    public void requiredChanged(@NotNull String field) {
        // Uses the last compiled layout without recompiling, so it depends on the layout compiled
        // by render or isPanelEditor.
        LayouterFactory.getInstance().requiredChanged(this.model.getLastCompiledLayout(), field);
    }

    @Override
    public IHTMLJsWidget getWidgetForField(String field) {
        return getWidgetForField(field, true);
    }

    // When required is false, unknown fields yield null instead of a placeholder widget.
    private IHTMLJsWidget getWidgetForField(String field, boolean required) {
        // Built-in field ids map to fixed widget kinds, and the first branch that matches wins.
        // For example, "comments" and "assignee" give a ListFieldWidget, while "title" and
        // "status" give a ScalarFieldWidget.
        if ("comments".equals(field) || "workRecords".equals(field) || "approvals".equals(field) || "linkedRevisions".equals(field) || "linkedWorkItems".equals(field) || "hyperlinks".equals(field) || "externallyLinkedWorkItems".equals(field) || "attachments".equals(field) || "votes".equals(field) || "watches".equals(field) || "variantDocuments".equals(field)) {
            return new AbstractFormLayouter.ListFieldWidget(this.form, field);
        }
        if ("type".equals(field) || "description".equals(field) || "severity".equals(field) || "author".equals(field) || "project".equals(field) || "initialEstimate".equals(field) || "timeSpent".equals(field) || "remainingEstimate".equals(field) || "status".equals(field) || "resolution".equals(field) || "priority".equals(field) || "dueDate".equals(field) || "timePoint".equals(field) || "planningConstraints".equals(field) || "plannedTo".equals(field) || "_document".equals(field) || "_space".equals(field) || "outlineNumber".equals(field) || "id".equals(field) || "title".equals(field) || "resolvedOn".equals(field) || "previousStatus".equals(field) || "created".equals(field) || "updated".equals(field) || "plannedStart".equals(field) || "plannedEnd".equals(field)) {
            return new AbstractFormLayouter.ScalarFieldWidget(this.form, field);
        }
        if ("categories".equals(field) || "assignee".equals(field) || "plannedIn".equals(field)) {
            return new AbstractFormLayouter.ListFieldWidget(this.form, field);
        }
        // Any other id gets a plain FieldWidget only if it appears in the form's custom field ids.
        // A null set skips this step.
        Set<String> fieldIds = this.form.getCustomFieldIds();
        if (fieldIds != null) {
            for (String s : fieldIds) {
                if (field.equals(s)) {
                    return new AbstractFormLayouter.FieldWidget(this.form, field);
                }
            }
        }
        // The lookup path used by hasWidgetForField stops here, so probing an unknown field logs
        // nothing.
        if (!required) {
            return null;
        }
        // A required but unknown field is logged, then gets a placeholder widget. The placeholder
        // shows a localized unknown-field label with the field id in its tooltip, so the rest of
        // the layout still renders.
        Logger.error("Widget for field '" + field + "' is null");
        return new AbstractFormLayouter.FieldWidget(this.form, field) {
            @Override
            public void render(IHTMLJsBuilder builder) {
                builder.appendHTML("<span title=\"" + Localization.getString("form.workitem.label.unknownField.tooltip", this.fieldId) + "\">" + Localization.getString("form.workitem.label.unknownField") + "</span>");
            }
        };
    }

    @Override
    public boolean hasWidgetForField(String field) {
        // Builds a throwaway widget only to test whether one exists; unknown ids give false
        // without an error log.
        return getWidgetForField(field, false) != null;
    }

    @Override
    public boolean isPanelEditor(String fieldId) {
        // A null id returns false. "externallyLinkedWorkItems" always returns true. Any other id
        // is checked against the compiled layout.
        if (fieldId == null) {
            return false;
        }
        if ("externallyLinkedWorkItems".equals(fieldId)) {
            return true;
        }
        this.model.compileLayoutIfRequired();
        ILayoutSection section = this.model.getLastCompiledLayout();
        if (section == null) {
            return false;
        }
        // A one-element array lets the anonymous visitor set a result that the method reads
        // afterwards, since captured locals must be effectively final.
        final boolean[] result = new boolean[1];
        result[0] = false;
        // Returns true from every visit. The result becomes true when any visited
        // ComplexFieldSection has this field id.
        section.accept(new ILayoutSection.IVisitor() {
            @Override
            public boolean visit(ILayoutSection layoutSection) {
                ComplexFieldSection complex;
                if ((layoutSection instanceof ComplexFieldSection) && fieldId.equals((complex = (ComplexFieldSection) layoutSection).getField())) {
                    result[0] = true;
                }
                return true;
            }
        });
        return result[0];
    }

    /**
     * One HTMLBuilder is reused and cleared between fragments. The null check on titleHtmlPrefix
     * means the whole set is built only once for all instances.
     */
    private static void prepareTitleHTML() {
        if (titleHtmlPrefix == null) {
            HTMLBuilder b = new HTMLBuilder();
            b.appendHTML("<div>");
            titleHtmlPrefix = b.toString();
            b.clear();
            // titleHtmlRowStart closes the arrow cell, opens a full-width cell with a nested
            // full-width table, and opens that table's row.
            b.appendHTML("</td>");
            b.appendCellStart("1", null, null, null, null, "width:100%");
            b.appendTable("0", "0", null, "width:100%");
            b.appendElementStart("tr", null, null, null);
            titleHtmlRowStart = b.toString();
            b.clear();
            // titleHtmlTitleCell closes the icon/id cell and opens the full-width title cell; it
            // is used only in edit mode.
            b.appendHTML("</td>");
            b.appendElementStart("td", css2().Title(), "width:100%", null);
            titleHtmlTitleCell = b.toString();
            b.clear();
            // titleHtmlTitleCellContent starts the outer table's second row: an empty first cell,
            // then a nested table with an arrow image cell and an open cell for the linking items
            // block.
            b.appendHTML("<tr><td></td>");
            b.appendCellStart(null, null, null, "top", null, null);
            b.appendTable("0", "0", null, null);
            b.appendHTML("<tr>");
            b.appendCellStart(null, null, null, "top", null, "padding-top:4px");
            b.appendImage("/cydevia/ria/images/arrow_up.gif", css2().Arrow(), null, null);
            b.appendHTML("</td>");
            b.appendElementStart("td", null, "width:100%;padding-top:4px", null);
            titleHtmlTitleCellContent = b.toString();
        }
    }

    private void renderHeaderTitle(IHTMLJsBuilder builder) {
        // Per-field messages from the item data are listed with warning icons, but only outside
        // bulk mode.
        if (!this.form.isBulkMode()) {
            Map<String, String> suspectMap = this.form.getData().getFieldMessages();
            if (suspectMap != null && suspectMap.size() > 0) {
                builder.appendElementStart("div", css2().SuspectMessage(), null, null);
                renderWarningTable(builder, suspectMap, Localization.getString("definition.field"), Localization.getString("definition.message"), true);
                builder.appendElementEnd("div");
            }
        }
        // This block is written even in bulk mode. A null or empty map writes nothing, and bulk
        // mode omits the per-field table and shows a shorter message.
        Map<String, String> incompatibleCustomFields = this.form.getData().getIncompatibleCustomFields();
        if (incompatibleCustomFields != null) {
            String mess = this.form.isBulkMode() ? Localization.getString("form.workitem.message.incompatibleCustomFields.message") : Localization.getString("form.workitem.message.incompatibleCustomFields.message.table");
            if (!incompatibleCustomFields.isEmpty()) {
                // The trailing true makes the builder return the div's id; it is kept so
                // hideIncompatibleCustomFieldsWidgets can hide this block later.
                this.incompatibleCustomFieldsDivId = builder.appendElementStart("div", css2().SuspectMessage(), null, null, true, null);
                builder.appendTable("0", "2", null, null);
                builder.appendHTML("<tr><td>");
                builder.appendImage("/cydevia/ria/images/warning.gif", null, "vertical-align:middle;margin-right:3px", null);
                builder.appendText(mess);
                builder.appendHTML("</td><td>");
                // The reset-all button is rendered every time, but it is visible only when the
                // form can be edited.
                this.resetAllButton.setVisible(this.form.canEdit());
                this.resetAllButton.render(builder);
                builder.appendHTML("</td></tr>");
                builder.appendHTML("<tr>");
                builder.appendCellStart("2", null, null, null, null, null);
                if (!this.form.isBulkMode()) {
                    renderWarningTable(builder, incompatibleCustomFields, Localization.getString("definition.field"), Localization.getString("form.workitem.message.incompatibleCustomFields.value"), false);
                }
                builder.appendHTML("</td></tr></table>");
                builder.appendElementEnd("div");
            }
        }
        // Bulk mode ends here: it gets no suspect or unmarked notices and no title section.
        if (this.form.isBulkMode()) {
            return;
        }
        if (this.form.dislaySuspectMessage) {
            builder.appendElementStart("div", css2().SuspectMessage(), null, null);
            builder.appendImage("/cydevia/ria/images/suspect.gif", null, "vertical-align:middle", null);
            builder.appendText(Localization.getString("form.workitem.message.wiContainsSuspectedLinks"));
            builder.appendElementEnd("div");
        }
        if (this.form.displayUnmarkedMessage) {
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("sidebar", "unreferenced");
            // The notice links to the item opened in its module with sidebar=unreferenced as a URL
            // parameter.
            builder.appendHyperlinkStart(this.form.createUrlForOpenInModuleWithParams(params), "_self", css2().UnreferencedMessage(), null);
            builder.appendImage("/cydevia/ria/images/recycleBinOrange.png", null, "vertical-align:middle", null);
            builder.appendText(Localization.getString("form.workitem.message.unmarkedWorkItem"));
            builder.appendElementEnd("a");
        }
        // Top row: the linked items header (omitted in create mode when there are no linked items)
        // and the created/updated info.
        builder.appendElementStart("div", css2().TitleSection(), null, null);
        builder.appendTable("0", "0", null, "width:100%");
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, "top", null, "width:100%;");
        if (!this.form.isCreateMode() || this.form.areLinkedItems()) {
            builder.appendElementStart("span", null, null, "id=\"WorkItemPreview_header\"");
            this.form.renderLinkedItemsHeaderBlock(builder);
            builder.appendElementEnd("span");
        }
        builder.appendHTML("</td>");
        builder.appendCellStart(null, null, null, "top", null, "white-space:nowrap;font-size:12px;");
        this.form.renderCreatedUpdated(builder, "created", "updated");
        builder.appendHTML("</td></tr></table>");
        builder.appendHTML(titleHtmlPrefix);
        // The title table carries titleHandlers, so moving the mouse over it shows the copy button
        // and moving out hides it.
        builder.appendTable("0", "0", null, "width:100%;", false, this.titleHandlers);
        builder.appendHTML("<tr>");
        builder.appendCellStart(null, null, null, "top", null, null);
        // The arrow appears outside create mode; in create mode it appears only when linked items
        // exist.
        if (this.form.isCreateMode()) {
            if (this.form.areLinkedItems()) {
                builder.appendImage("/cydevia/ria/images/arrow_up.gif", css2().Arrow(), null, null);
            }
        } else {
            builder.appendImage("/cydevia/ria/images/arrow_up.gif", css2().Arrow(), null, null);
        }
        builder.appendHTML(titleHtmlRowStart);
        builder.appendElementStart("td", css2().Title(), this.form.isEditMode() ? "white-space:nowrap" : null, null);
        // Edit mode shows the decoration (not in create mode), the icon/id link and the editable
        // title field. View mode uses a nested table holding the decoration, the icon/title link
        // and a 45px cell for the copy button.
        if (this.form.isEditMode()) {
            if (!this.form.isCreateMode()) {
                addDecoration(builder);
            }
            this.form.renderIconIdLink(builder);
            builder.appendHTML(titleHtmlTitleCell);
            this.form.renderScalarField(builder, "title");
        } else {
            builder.appendTable("0", "0", null, null);
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", null, "vertical-align: top;", null);
            addDecoration(builder);
            builder.appendHTML("</td>");
            builder.appendElementStart("td", "cydevia-WorkitemTitleIcons", null, null);
            this.form.renderIconIdTitleLink(builder, false);
            builder.appendHTML("</td>");
            builder.appendCellStart(null, null, null, "top", null, "width:45px");
            renderCopyButton(builder);
            builder.appendHTML("</td></tr></table>");
        }
        // Closes the title cell and the nested table opened by titleHtmlRowStart, then the first
        // row of the outer title table.
        builder.appendHTML("</td></tr></table></div>");
        builder.appendHTML("</td></tr>");
        // The second row with linking items is always written outside create mode; in create mode
        // it is written only when linking items exist.
        if (this.form.isCreateMode()) {
            if (this.form.areLinkingItems()) {
                builder.appendHTML(titleHtmlTitleCellContent);
                this.form.renderLinkingItemsHeaderBlock(builder);
                builder.appendHTML("</td></tr></table>");
                builder.appendHTML("</td></tr>");
            }
        } else {
            builder.appendHTML(titleHtmlTitleCellContent);
            this.form.renderLinkingItemsHeaderBlock(builder);
            builder.appendHTML("</td></tr></table>");
            builder.appendHTML("</td></tr>");
        }
        builder.appendHTML("</table>");
        builder.appendHTML("</div>");
        builder.appendHTML("</div>");
    }

    /**
     * Writes nothing without a decorator, work item data, a decoration, or at least one action.
     * Only the first action gets an icon. If nothing is written, no container span exists, and
     * later updateDecoration calls find nothing to refresh.
     */
    private void addDecoration(IHTMLJsBuilder builder) {
        if (this.linkingDecorator != null) {
            JSWorkItem wi = this.form.getData();
            if (wi == null) {
                return;
            }
            // The decoration is looked up by the URI with revision, while the change listener
            // compares against the plain URI.
            String uri = wi.getUriWithRevision();
            Decoration decoration = this.linkingDecorator.getDecoration(uri, null);
            if (decoration != null) {
                List<Decoration.Action> actions = decoration.getActions();
                if (!actions.isEmpty()) {
                    builder.appendElementStart("span", null, "vertical-align: top;", " id=\"cydevia_decoration_container\"");
                    // Adds the current work item to the decorator's context, which must be a
                    // FullSaveLinkDecorationContext for this cast to succeed.
                    FullSaveLinkDecorationContext context = (FullSaveLinkDecorationContext) this.linkingDecorator.getContext();
                    context.addWorkItem(this.form.getData());
                    final Decoration.Action action = actions.get(0);
                    // The click is forwarded as a ClientEvent to the action's click handler, and
                    // only when the action has one.
                    HandlerReference hr = registerEventHandler("click", new IJSEventHandler() {
                        @Override
                        public void handleEvent(Event event, Node node) {
                            if (action.getClickHandler() != null) {
                                action.getClickHandler().handle(new ClientEvent(event));
                            }
                        }
                    }, false);
                    builder.appendHyperlinkStart((HasEncodedUrl) null, (String) null, (String) null, (String) null, false, Collections.singletonList(hr));
                    builder.appendImage(action.getIcon(), action.getClassName(), "cursor: pointer; margin-right: 4px;", action.getTooltip());
                    builder.appendElementEnd("a");
                    builder.appendElementEnd("span");
                }
            }
        }
    }

    /**
     * Finds the container in the form's owner document, empties it and writes a fresh decoration
     * into it. When the form has no DOM or the span is absent, it does nothing.
     */
    private void updateDecoration() {
        Element container = this.form.getJDOM();
        Element decorationContainer = container != null ? container.getOwnerDocument().getElementById(DECORATION_CONTAINER_ID) : null;
        if (decorationContainer != null) {
            removeChildren(decorationContainer);
            HTMLBuilder builder = new HTMLBuilder();
            addDecoration(builder);
            decorationContainer.setInnerHTML(builder.toString());
        }
    }

    /**
     * Collects the children first and removes them afterwards, so removing nodes cannot shift the
     * indices of the loop that reads them.
     */
    private static void removeChildren(Element parent) {
        List<Node> childNodes = new ArrayList<>();
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            childNodes.add(parent.getChild(i));
        }
        for (Node child : childNodes) {
            parent.removeChild(child);
        }
    }

    /**
     * Writes a two-column table: a header row with the given names, then one row per map entry in
     * the map's iteration order. The first cell holds the field's label from the work item, the
     * second holds the message, optionally after a warning icon.
     */
    private void renderWarningTable(IHTMLJsBuilder builder, Map<String, String> messages, String firstColName, String secondColName, boolean warningIcon) {
        builder.appendTable("0", "2", css2().InfoTable(), null);
        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("th", css2().InfoTableTd(), null, null);
        builder.appendText(firstColName);
        builder.appendElementEnd("th");
        builder.appendElementStart("th", css2().InfoTableTd(), null, null);
        builder.appendText(secondColName);
        builder.appendElementEnd("th");
        builder.appendElementEnd("tr");
        for (String field : messages.keySet()) {
            String message = messages.get(field);
            builder.appendElementStart("tr", null, null, null);
            builder.appendElementStart("td", css2().InfoTableTd(), null, null);
            builder.appendText(this.form.getData().getLabel(field));
            builder.appendElementEnd("td");
            builder.appendElementStart("td", css2().InfoTableTd(), null, null);
            if (warningIcon) {
                builder.appendImage("/cydevia/ria/images/warning.gif", null, "vertical-align:middle;margin-right:3px", null);
            }
            builder.appendText(message);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
        builder.appendElementEnd("table");
    }

    /**
     * Hides the reset button and sets the block's display to none. Clearing the id afterwards
     * means a second call only hides the button again.
     */
    protected void hideIncompatibleCustomFieldsWidgets() {
        this.resetAllButton.setVisible(false);
        if (this.incompatibleCustomFieldsDivId != null) {
            DivElement el = (DivElement) Document.get().getElementById(this.incompatibleCustomFieldsDivId);
            if (el != null) {
                Style style = el.getStyle();
                style.setDisplay(Style.Display.NONE);
            }
            this.incompatibleCustomFieldsDivId = null;
        }
    }

    private void resetAllIncompatibleFields() {
        // Returns without doing anything when the item has no incompatible-field map.
        final Map<String, String> icf = this.form.getData().getIncompatibleCustomFields();
        if (icf == null) {
            return;
        }
        // For each incompatible field, sets the old data on its field model, then empties the map
        // returned by the work item and hides the warning block. Nothing happens if the form model
        // is still null when the callback runs.
        IJSCallback callback = new IJSCallback() {
            @Override
            public void callBack() {
                FormModel fm = WorkItemLayouter.this.form.getModel();
                if (fm != null) {
                    for (String field : icf.keySet()) {
                        fm.getFieldModel(field).setOldData("");
                    }
                    icf.clear();
                    WorkItemLayouter.this.hideIncompatibleCustomFieldsWidgets();
                }
            }
        };
        // With no form model yet, the editor data is loaded first and the callback runs
        // afterwards; otherwise the callback runs immediately.
        if (this.form.getModel() == null) {
            this.form.loadEditorData(callback);
        } else {
            callback.callBack();
        }
    }

    /**
     * Showing always happens. Hiding is skipped while the button's isShown returns true.
     */
    private void displayCopyButton(boolean display) {
        if (this.copyButton != null) {
            if (display) {
                this.copyButton.setVisible(true);
            } else if (!this.copyButton.isShown()) {
                this.copyButton.setVisible(false);
            }
        }
    }

    /**
     * Runs on each view-mode render. The previous button is unregistered before a new one replaces
     * it, so only the current button stays registered.
     */
    private void renderCopyButton(IHTMLJsBuilder builder) {
        if (this.copyButton != null) {
            unRegisterChild(this.copyButton);
        }
        ArrayList<IContextMenuItem> cmi = new ArrayList<>();
        // Menu items copy the item's ID, its ID and title, and the form's safe URL; clicking the
        // main button also copies the ID.
        cmi.add(new ContextMenuItem(Localization.getString("form.workitem.button.copyID.label"), "/cydevia/ria/images/actions/copy.gif", Localization.getString("form.workitem.button.copyID.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                ClipboardTool.copyTextToClipBoard(WorkItemLayouter.this.form.getData().getId());
            }
        }));
        cmi.add(new ContextMenuItem(Localization.getString("form.workitem.button.copyIDandTitle.label"), null, Localization.getString("form.workitem.button.copyIDandTitle.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                ClipboardTool.copyTextToClipBoard(WorkItemLayouter.this.form.getData().getIdAndTitle());
            }
        }));
        cmi.add(new ContextMenuItem(Localization.getString("form.workitem.button.copySafeUrl.label"), null, Localization.getString("form.workitem.button.copySafeUrl.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                ClipboardTool.copyTextToClipBoard(WorkItemLayouter.this.form.getSafeUrl());
            }
        }));
        this.copyButton = new JSPopupButton("", "/cydevia/ria/images/actions/copy.gif", Localization.getString("form.workitem.button.copyID.label"), cmi, css2().CopyButton(), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                ClipboardTool.copyTextToClipBoard(WorkItemLayouter.this.form.getData().getId());
            }
        });
        // Starts hidden; the mouseover handler on the title table makes it visible.
        this.copyButton.setVisible(false);
        registerChild(this.copyButton);
        this.copyButton.render(builder);
    }

    public WorkItemLayouterModel getModel() {
        return this.model;
    }

    /**
     * Widgets that LayouterFactory registers during render; render unregisters and clears them at
     * the start of the next pass.
     */
    private List<IHTMLJsWidget> registeredLayoutClientChildren = new ArrayList<>();

    /**
     * Widgets go into the list and are also registered as children, so render can later unregister
     * exactly these without touching the layouter's other children.
     */
    @Override
    public void registerLayoutClientChild(IHTMLJsWidget child) {
        this.registeredLayoutClientChildren.add(child);
        registerChild(child);
    }
}
