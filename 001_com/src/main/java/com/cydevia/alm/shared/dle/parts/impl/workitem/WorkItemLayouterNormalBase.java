/*
 * Renders a work item as one HTML block for the editor, PDF, save or roundtrip targets, and finds
 * or lazily builds its parts inside an existing element: the type icon, the fields shown at the
 * start and at the end, and a top panel. Both public render methods go through renderImpl, which
 * picks the wrapper and sets attributes for the target, then passes the body to a subclass's
 * renderContent. The two field wrappers are cached on first use, and reset clears them along with
 * the inherited icon and top-panel state. Each lookup first checks the child position where the
 * part is expected, then searches all descendants, and only then builds the part from the layout.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.api.utils.html.HtmlAttributesBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.document.WorkItemFieldReference;
import com.cydevia.alm.shared.dle.parts.LayoutContentType;
import com.cydevia.alm.shared.dle.parts.WorkItemLayout;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorId;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtEnd;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtEndSimple;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtEndTable;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsAtStart;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsRendererSimple;
import com.cydevia.alm.shared.rt.parts.impl.fields.FieldsRendererSimpleAtEnd;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses implement renderContent and call the protected helpers below from it; those helpers
 * read this.element, idHandler and layout.
 */
public abstract class WorkItemLayouterNormalBase extends WorkItemLayouterBase {
    @NotNull
    protected final WorkItemLayout layout;
    /**
     * Null means "not resolved yet", not "no fields": once initFieldsAtStart runs, it always
     * assigns a value.
     */
    protected FieldsAtStart fieldsAtStart;
    /**
     * Once initFieldsAtEnd runs, it always holds a FieldsAtEndTable or a FieldsAtEndSimple; null
     * only before the first init or after reset.
     */
    protected FieldsAtEnd fieldsAtEnd;

    public WorkItemLayouterNormalBase(@NotNull HtmlElement element, @NotNull DocumentWorkItemElementIdHandler idHandler, @NotNull WorkItemLayout layout) {
        super(element, idHandler);
        this.layout = layout;
    }

    /**
     * Clears the cached wrappers so that the next init or get call resolves them again from
     * element or from the layout.
     */
    @Override
    public void reset() {
        typeIcon = null;
        fieldsAtStart = null;
        fieldsAtEnd = null;
        topPanelContainer = null;
    }

    /**
     * Full render that includes the type icon; index is written as lastKnownIndex only when the
     * target is EDITOR.
     */
    @Override
    public final void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int index) {
        renderImpl(builder, context, true, index);
    }

    /**
     * Editor-only path that leaves out the type icon and passes -1 as the index; any other target
     * throws IllegalStateException before anything is written to builder.
     */
    @Override
    public final void renderEditableContentOnly(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context) {
        if (context.getRenderTarget() != RichTextRenderTarget.EDITOR) {
            throw new IllegalStateException();
        }

        renderImpl(builder, context, false, -1);
    }

    /**
     * For PDF output with noPageBreak set, the block sits in a one-row, one-cell table styled
     * page-break-inside:avoid so it is not split across pages; otherwise it is a plain div. In
     * both cases only the outermost builder is finished at the end.
     */
    private void renderImpl(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, boolean withNotEdiableContent, int index) {
        HtmlTagBuilder div = null;
        HtmlTagBuilder table = null;

        if (context.getRenderTarget().isPdf() && this.layout.noPageBreak()) {
            table = builder.append().table();
            table.attributes().style("page-break-inside:avoid;");

            HtmlTagBuilder row = table.append().tag().tr();
            HtmlTagBuilder cell = row.append().tag().td();
            div = cell.append().tag().div();
        } else {
            div = builder.append().div();
        }

        // The id attribute is set for every target, SAVE included, so it is the only thing the
        // saved markup carries.
        HtmlAttributesBuilder attributes = div.attributes().id(this.idHandler.toString());

        // For SAVE the div gets no class, tooltip, icon or content, just the id.
        if (context.getRenderTarget() != RichTextRenderTarget.SAVE) {
            if (context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
                attributes.lastKnownIndex(index);
            }

            attributes
                    .className(this.getContainerClassName())
                    .title(this.getTooltip(context.getUiContext()));

            // The data-no-page-break marker is written only for ROUNDTRIP; PDF handles noPageBreak
            // through the table wrapper above instead.
            if (context.getRenderTarget() == RichTextRenderTarget.ROUNDTRIP && this.layout.noPageBreak()) {
                attributes.byName("data-no-page-break", "true");
            }

            FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();

            // With no field renderer in the context this check is skipped and the block stays
            // editable.
            if (fieldRenderer != null && fieldRenderer.isUnresolvable(this.idHandler.getWorkItemReference())) {
                attributes.contentNotEditable();
            }

            // Only the full render path emits the type icon; the content-only path skips it.
            if (withNotEdiableContent) {
                this.renderTypeIcon(div.append(), context);
            }

            this.renderContent(div.append(), context, withNotEdiableContent);
        }

        if (table != null) {
            table.finished();
        } else {
            div.finished();
        }
    }

    /**
     * Builds label, localized colon, a space and the id, then, if there is a revision, appends ",
     * ", the localized revision label, the colon, a space and the revision; for example, id 12 and
     * revision 5 give label + colon + " 12, " + revision label + colon + " 5".
     */
    @NotNull
    private String getTooltip(@NotNull UiContext uiContext) {
        SharedLocalization loc = uiContext.localization();
        String title = this.layout.getLabel() + loc.getString("definition.colon") + " " + this.idHandler.getId();
        String revision = this.idHandler.getRevision();
        if (revision != null) {
            title += ", " + loc.getString("definition.revision") + loc.getString("definition.colon") + " " + revision;
        }

        return title;
    }

    protected abstract void renderContent(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context, boolean withNotEditableContent);

    /**
     * Does nothing when element has no children, when child 0 already is the icon container, or
     * when no icon container exists in the subtree; otherwise moves the icon container to index 0.
     */
    protected final void moveTypeIconToRightPlace() {
        if (this.element.getChildCount() > 0 && !WorkItemIconContainer.isIconContainer(this.element.getChild(0))) {
            HtmlNode iconContainerElement = this.element.findDescendant(WorkItemIconContainer.ICON_CONTAINER_SELECTOR);
            if (iconContainerElement != null) {
                this.element.insertChild(0, iconContainerElement);
            }
        }
    }

    /**
     * Finds the end-fields container anywhere in the subtree and appends it again, making it the
     * last child, unless it already is the last child.
     */
    protected void moveFieldsAtEndElementToRightPlace() {
        HtmlNode fieldsAtEndElement = this.element.findDescendant(new HtmlNodeSelectorId("cydevia_editor_fields_container_end"));
        if (fieldsAtEndElement != null && fieldsAtEndElement != this.element.getChild(this.element.getChildCount() - 1)) {
            this.element.appendChild(fieldsAtEndElement);
        }
    }

    /**
     * Passes a null context, so when no element exists the choice between table and simple falls
     * back to layout.fieldsAtEndAsTable().
     */
    @Nullable
    protected HtmlElement getFieldsAtEndElement() {
        this.initFieldsAtEnd((RichTextRenderingContext) null);
        return this.fieldsAtEnd != null ? this.fieldsAtEnd.getElement() : null;
    }

    /**
     * Order of resolution: the expected child slot, then any descendant matching
     * FieldsAtStart.SELECTOR, then a new renderer built from the layout's start fields.
     */
    protected final void initFieldsAtStart() {
        if (this.fieldsAtStart != null) {
            return;
        }

        // The fields container normally follows the type icon, or the top panel if one is present.
        HtmlNode fieldsNode = this.element.getChildCount() > 1 ? this.element.getChild(1) : null;
        // Example: children [icon, top panel, fields] give child 1 as the top panel, so child 2 is
        // tried instead.
        if (WorkItemTopPanelContainer.isTopPanelContainer(fieldsNode) && this.element.getChildCount() > 2) {
            fieldsNode = this.element.getChild(2);
        }

        if (fieldsNode != null && FieldsAtStart.is(fieldsNode)) {
            this.fieldsAtStart = new FieldsAtStart((HtmlElement) fieldsNode);
        } else {
            HtmlElement fieldsElement = (HtmlElement) this.element.findDescendant(FieldsAtStart.SELECTOR);
            if (fieldsElement != null) {
                this.fieldsAtStart = new FieldsAtStart(fieldsElement);
            } else {
                // Reached only when element holds no start-fields markup, for example before first
                // render.
                ImmutableStrictList<WorkItemFieldReference> fields = this.transformFields(this.idHandler, this.layout.getFieldsAtStart());
                this.fieldsAtStart = new FieldsAtStart(new FieldsRendererSimple(fields, true));
            }
        }

    }

    /**
     * The element is searched only when the layout defines end fields; with an empty list it
     * builds straight from the layout, giving a renderer over an empty list.
     */
    protected final void initFieldsAtEnd(@Nullable RichTextRenderingContext context) {
        if (this.fieldsAtEnd != null) {
            return;
        }

        HtmlElement fieldsElement = null;
        if (!this.layout.getFieldsAtEnd().isEmpty()) {
            HtmlNode fieldsNode = this.element.getLastChild();
            // Fast path: the end-fields container is normally the last child; otherwise every
            // child's subtree is searched.
            if (fieldsNode != null && "cydevia_editor_fields_container_end".equals(fieldsNode.getId())) {
                fieldsElement = (HtmlElement) fieldsNode;
            } else {
                fieldsElement = this.findFieldsAtEndContainer();
            }

            if (fieldsElement != null) {
                this.initFieldsAtEndForElement(fieldsElement);
            }
        }

        if (fieldsElement == null) {
            this.initFieldsAtEndWithoutElement(context);
        }

    }

    /**
     * Walks children from last to first and returns the first match, so a container under a later
     * child wins over one under an earlier child.
     */
    @Nullable
    private HtmlElement findFieldsAtEndContainer() {
        StrictList<HtmlNode> childNodes = this.element.getChildNodes();
        HtmlNodeSelectorId selector = new HtmlNodeSelectorId("cydevia_editor_fields_container_end");

        for (int i = childNodes.size() - 1; i >= 0; --i) {
            HtmlElement fieldsElement = (HtmlElement) childNodes.get(i).findDescendant(selector);
            if (fieldsElement != null) {
                return fieldsElement;
            }
        }

        return null;
    }

    private void initFieldsAtEndForElement(@NotNull HtmlElement fieldsElement) {
        // The existing element's tag decides the variant, whatever the layout says: a table gets
        // FieldsAtEndTable, anything else FieldsAtEndSimple.
        if (fieldsElement.is().table()) {
            this.fieldsAtEnd = new FieldsAtEndTable(fieldsElement);
        } else {
            this.fieldsAtEnd = new FieldsAtEndSimple(fieldsElement);
        }

    }

    private void initFieldsAtEndWithoutElement(@Nullable RichTextRenderingContext context) {
        // The user fields provider overrides the layout; a null context or a null answer falls
        // back to the layout. Example: provider returns false while the layout says table, giving
        // the simple renderer.
        Boolean renderedAsTable = context != null ? context.dle().userFieldsProvider().isRenderedAsTable() : null;
        renderedAsTable = renderedAsTable == null ? this.layout.fieldsAtEndAsTable() : renderedAsTable.booleanValue();
        ImmutableStrictList<WorkItemFieldReference> fields = this.transformFields(this.idHandler, this.layout.getFieldsAtEnd());
        if (renderedAsTable) {
            this.fieldsAtEnd = new FieldsAtEndTable(fields);
        } else {
            this.fieldsAtEnd = new FieldsAtEndSimple(new FieldsRendererSimpleAtEnd(new FieldsRendererSimple(fields, false)));
        }

    }

    /**
     * With a table-style end-fields container, the editable area ends 15 units above the table's
     * absolute top; otherwise the base class value applies.
     */
    @Override
    public int getEditableAreaAbsoluteBottom() {
        InternalHtmlElement fieldsElement = (InternalHtmlElement) this.element.findDescendant(new HtmlNodeSelectorId("cydevia_editor_fields_container_end"));
        if (fieldsElement != null && fieldsElement.is().table()) {
            return fieldsElement.getAbsoluteTop() - 15;
        } else {
            return super.getEditableAreaAbsoluteBottom();
        }
    }

    /**
     * Binds each layout field to idHandler's work item reference, not to the context's current
     * reference used by createFieldReference.
     */
    @NotNull
    private ImmutableStrictList<WorkItemFieldReference> transformFields(
            @NotNull final DocumentWorkItemElementIdHandler idHandler,
            @NotNull ImmutableStrictList<WorkItemLayout.Field> list) {
        return list.toTransformed(new StrictTransformer<WorkItemLayout.Field, WorkItemFieldReference>() {
            @Override
            @NotNull
            public WorkItemFieldReference transform(@NotNull WorkItemLayout.Field element) {
                return element.toWorkItemFieldReference(idHandler.getWorkItemReference());
            }
        });
    }

    /**
     * Resolves the wrapper from the element or the layout first, so the first call may build it.
     */
    protected final void renderFieldsAtStart(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        this.initFieldsAtStart();
        if (this.fieldsAtStart != null) {
            this.fieldsAtStart.render(builder, context);
        }

    }

    /**
     * The context passed here can switch between the table and simple variants when no end-fields
     * element exists yet.
     */
    protected final void renderFieldsAtEnd(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        this.initFieldsAtEnd(context);
        if (this.fieldsAtEnd != null) {
            this.fieldsAtEnd.render(builder, context);
        }

    }

    /**
     * Only a new work item whose icon the base class did not find gets one built from the layout's
     * icon URL; existing items without an icon keep null.
     */
    @Override
    protected final void initTypeIconFromElementOrLayout() {
        super.initTypeIconFromElementOrLayout();
        if (this.typeIcon == null && this.idHandler.isNew()) {
            this.typeIcon = new WorkItemIconContainer(this.layout.getIconUrl());
        }

    }

    /**
     * May trigger icon resolution as a side effect; returns null if no icon container is resolved.
     */
    @Nullable
    protected final HtmlElement getTypeIconElement() {
        this.initTypeIconFromElementOrLayout();
        return this.typeIcon != null ? this.typeIcon.getElement() : null;
    }

    @NotNull
    protected final WorkItemFieldReference createFieldReference(@NotNull String fieldId, @NotNull RichTextRenderingContext context) {
        return new WorkItemFieldReference(this.getWorkItemReference(context), fieldId);
    }

    /**
     * Prefers the work item the context is currently processing and falls back to the one from
     * idHandler.
     */
    @NotNull
    protected final WorkItemReference getWorkItemReference(@NotNull RichTextRenderingContext context) {
        WorkItemReference workItemReference = context.dle().getCurrentWorkItemReference();
        if (workItemReference == null) {
            workItemReference = this.idHandler.getWorkItemReference();
        }

        return workItemReference;
    }

    /**
     * When the renderer is missing or renders nothing, the editor target gets two zero-width
     * spaces so the spot is not empty; other targets get nothing.
     */
    protected final void renderDescription(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        boolean wasSomethingRendered = renderer != null && renderer.renderDescription(builder, this.getWorkItemReference(context), false);
        if (!wasSomethingRendered && context.getRenderTarget() == RichTextRenderTarget.EDITOR) {
            builder.text("\u200B\u200B");
        }
    }

    /**
     * Writes a hidden, non-editable separator div holding one non-breaking space, then the
     * _internal_testSteps field; a br is written for any target when nothing was rendered.
     */
    protected final void renderTestSteps(@NotNull HtmlContentBuilder builder, @NotNull RichTextRenderingContext context) {
        HtmlTagBuilder div = builder.tag().div();
        div.attributes()
                .id("cydevia_teststeps_separator")
                .className("cydevia-dle-teststeps-separator")
                .style("visibility:hidden;")
                .contentNotEditable()
                .dleEventCanceling();
        div.append().nbsp();

        FieldRichTextRenderer renderer = context.dle().getFieldRenderer();
        boolean wasSomethingRendered = renderer != null && renderer.renderField(builder, this.createFieldReference("_internal_testSteps", context));
        if (!wasSomethingRendered) {
            builder.tag().br();
        }
    }

    /**
     * Resolves through the inherited element-or-layout lookup only; unlike
     * getOrCreateTopPanelContainer, it never creates one.
     */
    @Nullable
    protected final HtmlElement getTopPanelElement() {
        this.initTopPanelContainerFromElementOrLayout();
        return this.topPanelContainer != null ? this.topPanelContainer.getElement() : null;
    }

    @Override
    @NotNull
    public WorkItemTypeItem getLayoutWorkItemType() {
        return this.layout.getWorkItemType();
    }

    @Override
    @NotNull
    public LayoutContentType getLayoutContentType() {
        return this.layout.getContentType();
    }

    /**
     * A null htmlContent is passed through to showPanel as is; the container is created first if
     * none exists.
     */
    @Override
    public void showTopPanel(@Nullable String htmlContent) {
        this.replaceContentWithMessage(htmlContent);
    }

    /**
     * Falls back to a selector search and then to a new block span with the top-panel id; a
     * container found deeper than a direct child is moved under element before it is cached.
     */
    @NotNull
    private WorkItemTopPanelContainer getOrCreateTopPanelContainer() {
        this.initTopPanelContainerFromElementOrLayout();
        if (this.topPanelContainer != null) {
            return this.topPanelContainer;
        } else {
            HtmlElement contentElement = (HtmlElement) this.element.findDescendant(WorkItemTopPanelContainer.TOP_PANEL_CONTAINER_SELECTOR);
            if (contentElement == null) {
                contentElement = this.element.createNewElement().span();
                contentElement.setAttribute("display", "block");
                contentElement.setId("cydevia_editor_html_top_panel_container");
                this.insertTopPanelContainer(contentElement);
            } else if (contentElement.getParent() != this.element) {
                this.insertTopPanelContainer(contentElement);
            }

            this.topPanelContainer = new WorkItemTopPanelContainer(contentElement);
            return this.topPanelContainer;
        }
    }

    /**
     * Places the panel right after the type icon, or at index 0 when there is none, matching the
     * child order initFieldsAtStart expects: icon, top panel, fields.
     */
    private void insertTopPanelContainer(@NotNull HtmlElement contentElement) {
        HtmlElement typeIconElement = this.getTypeIconElement();
        if (typeIconElement != null) {
            this.element.insertChildAfter(contentElement, typeIconElement);
        } else {
            this.element.insertChild(0, contentElement);
        }

    }

    /**
     * Every call goes through getOrCreateTopPanelContainer, so the cached container is reused
     * after the first call.
     */
    private void replaceContentWithMessage(@Nullable String htmlContent) {
        WorkItemTopPanelContainer contentElement = getOrCreateTopPanelContainer();
        contentElement.showPanel(htmlContent);
    }
}
