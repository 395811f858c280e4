/*
 * A document part for one work item whose DOM, fields and most behaviour are delegated to a
 * swappable WorkItemLayouter, while identity, level, layout index and revision live in the
 * inherited id handler. Rendering may swap the layouter for an empty, placeholder or unresolved
 * variant depending on the rendering context. When no current work item is set on the dle context,
 * render and persistWorkItemFields set it around the layouter call. Merging, clipboard, selection,
 * formatting, icon, test-step and find-and-replace work is handed to short-lived helper objects
 * built around this part. Most mutators change the id handler and then have the layouter write the
 * change back into the element.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.document.DlePartIdGenerator;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorWrapper;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.TestStepsHelper;
import com.cydevia.alm.shared.dle.parts.TypeIconHelper;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.impl.DleParts;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.FieldRichTextRenderer;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelper;
import com.cydevia.alm.shared.rt.parts.fnr.FindAndReplaceHelperImpl;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.FormattingRangesFinder;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPart extends WorkItemOrHeadingPartBase {

    public static final String GENERIC_ICON_URL = "/cydevia/ria/images/enums/type_generic.gif"; //$NON-NLS-1$

    /**
     * Inclusive upper bound enforced by setLevel; valid levels are 0 to 30.
     */
    static final int maxAvailableLevel = 30;

    public static final String CHANGE_LAYOUT_INFO_BOX_STYLE = "cydevia-infomessage-noSideMargin";

    /**
     * Not final because render can replace it; package-visible so the selection helper can ask it
     * whether a range may be trimmed.
     */
    @NotNull
    WorkItemLayouter layouter;

    /**
     * Used by convertToNew to give the part a new work item id.
     */
    @NotNull
    final DlePartIdGenerator idGenerator;

    // ---------------------------------------------------------------------------------------------------

    public WorkItemPart(@NotNull final DocumentWorkItemElementIdHandler idHandler, @NotNull final WorkItemLayouter layouter, @NotNull final DlePartIdGenerator idGenerator, final boolean editable) {
        super(idHandler, editable);
        this.layouter = layouter;
        this.idGenerator = idGenerator;
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public void reset() {
        this.layouter.reset();
    }

    @Override
    public void cleanUp() {
        this.layouter.cleanUp();
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public void render(@NotNull final HtmlBuilder builder, @NotNull final RichTextRenderingContext context, final int renderedIndex) {
        final WorkItemReference workItemReference = this.idHandler.getWorkItemReference();
        // Order decides the layouter: skipping resolvable content wins, then lazy-loaded editor
        // rendering gets a placeholder, then any target other than SAVE gets the unresolved
        // layouter for an unresolvable reference. A SAVE render keeps the current one. Each swap
        // reuses the old element and stays in place, so later calls such as getElement go through
        // the new layouter.
        if (context.skipResolvableContent()) {
            this.layouter = new WorkItemLayouterEmpty(this.layouter.getElement(), this.idHandler);
        } else if (context.getRenderTarget() == RichTextRenderTarget.EDITOR && context.documentLazyLoad()) {
            this.layouter = new WorkItemLayouterPlaceholder(this.layouter.getElement(), this.idHandler);
        } else if (context.getRenderTarget() != RichTextRenderTarget.SAVE) {
            final FieldRichTextRenderer fieldRenderer = context.dle().getFieldRenderer();
            if (fieldRenderer != null && fieldRenderer.isUnresolvable(workItemReference)) {
                this.layouter = new WorkItemLayouterUnresolved(this.layouter.getElement(), this.idHandler);
            }
        }

        // External items are recorded in the references collector on every render, whichever
        // layouter is used.
        if (this.idHandler.isExternal()) {
            context.dle().getReferencesCollector().addExternalWorkItem(workItemReference);
        }
        // If an outer caller already set a current work item, it is left as is; otherwise this
        // part sets reference, type and layout index for its own render, and the finally block
        // clears the reference and layout index even when rendering throws.
        if (context.dle().getCurrentWorkItemReference() != null) {
            this.layouter.render(builder, context, renderedIndex);
        } else {
            try {
                context.dle().setCurrentWorkItemReference(workItemReference);
                final WorkItemTypeItem type = this.layouter.getLayoutWorkItemType();
                context.dle().setCurrentWorkItemReferenceType(type.getId());
                context.dle().setCurrentWorkItemLayoutIndex(this.idHandler.getLayout());
                this.layouter.render(builder, context, renderedIndex);
            } finally {
                context.dle().setCurrentWorkItemReference(null);
                context.dle().setCurrentWorkItemLayoutIndex(null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public void persistWorkItemFields(@NotNull final InternalUpdatableWorkItem workItem, @NotNull final RichTextRenderingContext context) {
        // Same nesting rule as render, but only the current reference is set and cleared.
        if (context.dle().getCurrentWorkItemReference() != null) {
            this.layouter.persistWorkItemFields(workItem, context);
        } else {
            try {
                context.dle().setCurrentWorkItemReference(this.idHandler.getWorkItemReference());
                this.layouter.persistWorkItemFields(workItem, context);
            } finally {
                context.dle().setCurrentWorkItemReference(null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    @NotNull
    public HtmlElement getElement() {
        // Follows the current layouter, which render may have replaced.
        return this.layouter.getElement();
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean isSame(@NotNull final RichTextMergeContext context, @NotNull final CommonRichTextPart currentPart) {
        // Each merge query builds a fresh WorkItemPartMerger, so no merge state is kept on the
        // part.
        return new WorkItemPartMerger(this).isSame(context, currentPart);
    }

    @Override
    public boolean isOnlyContentOfWorkItemChanged(@NotNull final DlePart originalPart) {
        return new WorkItemPartMerger(this).isOnlyContentOfWorkItemChanged(originalPart);
    }

    @Override
    public boolean isMergeable(@NotNull final RichTextMergeContext context, @NotNull final CommonRichTextPart originalPart, @NotNull final CommonRichTextPart serverPart) {
        return new WorkItemPartMerger(this).isMergeable(context, originalPart, serverPart);
    }

    @Override
    public void merge(@NotNull final RichTextMergeContext context, @NotNull final CommonRichTextPart originalPart, @NotNull final CommonRichTextPart clientPart) {
        new WorkItemPartMerger(this).merge(context, originalPart, clientPart);
    }

    /**
     * Sets the level to valid value.
     */
    public void fixLevel(@Nullable final WorkItemPart parent) {
        // Caps the level at one deeper than the parent. Example: parent 2, current 5 gives max(2,
        // min(5, 3)) = 3, and since 5 > 3 the level becomes 3; current 2 under parent 2 stays 2.
        // With no parent any positive level is reset to 0. Only the handler is written here; the
        // layouter is not asked to apply changes.
        int parentLevel = 0;
        final int currentLevel = this.getLevel();
        if (parent != null) {
            parentLevel = parent.getLevel();
            parentLevel = Math.max(parentLevel, Math.min(currentLevel, parentLevel + 1));
        }

        if (currentLevel > parentLevel) {
            this.idHandler.setLevel(parentLevel);
        }
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean convertToNew(@NotNull final ModuleHomeMediatorWrapper mediator) {
        // Cleanup runs before the emptiness test, so the result reflects the cleaned content, and
        // it is taken before the id changes.
        this.layouter.cleanUp();

        final boolean result = !this.layouter.isEmpty();
        // After the new id is assigned, the visible id field and the element's id data are updated
        // so both show it.
        this.idGenerator.convertToNewWorkItem(this.idHandler);
        this.updateFieldPlainText("id", this.idHandler.getId());
        this.copyIdFromIdHandlerToElement();

        // Only a non-empty part is reported to the mediator as created; the return value tells the
        // caller whether the content was non-empty.
        if (result) {
            mediator.partCreated(this);
        }
        return result;
    }

    // ------------------------------------------------------------------------------

    public void overwrite(@NotNull final ModuleHomeMediatorWrapper mediator) {
        // Captured before convertToNew replaces the reference, so the overwrite context maps the
        // old reference to the new one; convertToNew's result is ignored, so an empty part is
        // processed too.
        final WorkItemReference originalId = this.layouter.getWorkItemReference();
        this.convertToNew(mediator);
        this.layouter.processForWorkItemOverwrite(new DleWorkItemOverwriteContext(originalId, this.layouter.getWorkItemReference()));
        this.layouter.applyChangesToElement();
    }

    // ------------------------------------------------------------------------------

    public void convertToExternal() {
        // Only a persisted work item can become external; a new one throws.
        if (this.idHandler.isNew()) {
            throw new IllegalStateException("Workitem should be persisted.");
        }
        this.idHandler.setExternal(true);
        this.layouter.applyChangesToElement();
    }

    // ------------------------------------------------------------------------------

    @Override
    public void moveContentToPart(@NotNull final EditablePart part, @NotNull final UiContext context) {
        // Moving content into itself is rejected before the layouter is involved.
        if (part == this) {
            throw new IllegalArgumentException("part == this"); // $NON-NLS-1$
        }
        this.layouter.moveContentToPart(part, context);
    }

    // ------------------------------------------------------------------------------

    @Override
    public void append(@NotNull final StrictList<RichTextNode> nodes) {
        this.layouter.append(nodes);
    }

    public void appendCaptionP(@NotNull final HtmlElement captionParaElem) {
        //drop the last known index before the paragraph is inserted into the content
        captionParaElem.setAttribute("last_known_index", null);
        // The paragraph is inserted into the content range after the cursor is moved past the
        // current word.
        this.getContentRange().moveCursorAfterCurrentWord().execute().insertNode(captionParaElem);
    }

    // ------------------------------------------------------------------------------

    @Override
    public String toString() {
        return "WorkItemPart: " + this.getId();
    }

    // ------------------------------------------------------------------------------

    @Override
    @NotNull
    protected HtmlRange getContentRange() {
        return this.layouter.getContentRange();
    }

    @Override
    @NotNull
    public WorkItemPartSelectionHelper getSelectionHelper() {
        return new WorkItemPartSelectionHelper(this);
    }

    // ------------------------------------------------------------------------------

    @Override
    public void processBeforeCutCopy(final boolean cut, @NotNull final CommonEventContextWithParts eventContext) {
        new WorkItemPartClipboardProcessor(this).processBeforeCutCopy(cut, eventContext.getCommonModel().getReference());
    }

    @Override
    public boolean processForPasting(@NotNull final RichTextPasteContext pasteContext) {
        // Pasting into a work item requires a DlePasteContext; any other context type fails on the
        // cast.
        return new WorkItemPartClipboardProcessor(this).processForPasting((DlePasteContext) pasteContext);
    }

    // ---------------------------------------------------------------------------------------------------

    void updateFieldPlainText(@NotNull final String id, @Nullable final String value) {
        // A layout with no element for the field is silently skipped, e.g. one without an
        // outlineNumber field simply shows no number.
        final HtmlElement fieldElement = this.layouter.findFieldElement(id);
        if (fieldElement != null) {
            fieldElement.setInnerText(value);
        }
    }

    void updateFieldHtml(@NotNull final String id, @Nullable final String value) {
        final HtmlElement fieldElement = this.layouter.findFieldElement(id);
        if (fieldElement != null) {
            fieldElement.setInnerHtml(value);
        }
    }

    @Override
    public void setOutlineNumberValue(@Nullable final String newValue) {
        this.updateFieldPlainText("outlineNumber", newValue);
    }

    // ---------------------------------------------------------------------------------------------------


    @Override
    public void copyIdFromIdHandlerToElement() {
        this.layouter.copyIdFromIdHandlerToElement();
    }

    // ---------------------------------------------------------------------------------------------------

    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        return this.layouter.getRangesForSimpleFormatting();
    }

    @Override
    @NotNull
    public FormatterFactory getFormatterFactory(@NotNull final HtmlRange selection) {

        // For each simple-formatting range, the subranges matching the selection are collected in
        // order, and the list is frozen before the factory receives it.
        final StrictListImpl<HtmlRange> ranges = new StrictListImpl<HtmlRange>();
        for (final HtmlRange htmlRange : this.getRangesForSimpleFormatting()) {
            ranges.addAll(FormattingRangesFinder.find(htmlRange, selection));
        }

        return new WorkItemPartFormatterFactory(this, ranges.toImmutable(), selection);
    }

    // ---------------------------------------------------------------------------------------------------

    int getLevel() {
        return this.idHandler.getLevel();
    }

    public void setLevel(final int newValue) {
        // Values outside 0 to 30 throw, e.g. 31 or -1; valid values are stored and then written to
        // the element.
        if (newValue < 0 || newValue > maxAvailableLevel) {
            throw new IllegalArgumentException("Invalid value of work item level: " + newValue);
        }
        this.idHandler.setLevel(newValue);
        this.layouter.applyChangesToElement();
    }

    // ----------------------------------------------------------------------------------------

    void setLayoutIndex(final int newValue) {
        // No range check is made on the layout index before it is stored and applied.
        this.idHandler.setLayout(newValue);
        this.layouter.applyChangesToElement();
    }

    public void setRevision(@Nullable final String newRevision) {
        this.idHandler.setRevision(newRevision);
        // Only id data is copied to the element here, not a full apply of handler changes.
        this.layouter.copyIdFromIdHandlerToElement();
    }

    // ---------------------------------------------------------------------------------------------------

    public void unmark(@NotNull final CommonCommandTransaction transaction) {
        // Turns the work item back into a plain paragraph: a paragraph is created before this part
        // and receives and cleans any content before this part is removed, so nothing is lost. The
        // new paragraph is registered with the transaction, invalid children are split out, the
        // mediator is told, and the cursor is moved to the paragraph's end. The event context must
        // be a DleEventContext.
        final DleEventContext eventContext = (DleEventContext) transaction.getEventContext();
        final DleParts parts = eventContext.getParts();
        final ParagraphPart paragraph = parts.createBefore(this).paragraph();
        if (!this.layouter.isEmpty()) {
            this.moveContentToPart(paragraph, eventContext.getUiContext());
            paragraph.cleanUp();
        }
        transaction.partCreated(paragraph);
        parts.extractInvalidParagraphChildren(paragraph, transaction);
        this.remove();
        eventContext.getMediator().workItemPartUnmarked(this);
        paragraph.getSelectionHelper().moveCursor(eventContext).toEnd();
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    @NotNull
    public HtmlRange insertElementContentAtCursor(@NotNull final UiContext uiContext, @NotNull final HtmlRange cursorRange, @NotNull final HtmlElement contentForPaste) {
        // The layouter is reset after the insertion, before the new range is returned.
        final HtmlRange newRange = this.layouter.insertElementContentAtCursor(cursorRange, contentForPaste);
        this.reset();
        return newRange;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull final AbstractEvent event, @NotNull final HtmlRange selectedRange, @NotNull final CommonModel model) {
        // The model must be a DleModel; the layouter builds a handler for this part.
        return this.layouter.getKeyDownHandler(event, selectedRange, this, (DleModel) model);
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    @NotNull
    public TypeIconHelper getTypeIconHelper() {
        return new WorkItemPartTypeIconHelper(this);
    }

    public TestStepsHelper getTestStepsHelper() {
        return new WorkItemPartTestStepsHelper(this);
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    @NotNull
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return this.layouter.getRangesForRemoveFormatting();
    }

    // ---------------------------------------------------------------------------------------------------

    @NotNull
    @Override
    public WorkItemTypeItem getLayoutWorkItemType() {
        return this.layouter.getLayoutWorkItemType();
    }

    @Override
    @NotNull
    public String getIconUrl() {
        return this.layouter.getTypeIconUrl();
    }

    @Override
    @NotNull
    public String getTitle() {
        return this.layouter.getTitleOrDerivedTitle();
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean isEditable() {
        return super.isEditable();
    }

    public void applyTemplate(WorkItemLayoutResolver layoutResolver) {
        this.layouter.applyTemplate(layoutResolver);
    }

    public boolean isCommentable(@NotNull final CommonSelectionWithParts selection) {
        return this.layouter.isCommentable(selection);
    }

    @Override
    @NotNull
    public FindAndReplaceHelper getFindAndReplaceHelper() {
        return new FindAndReplaceHelperImpl(new WorkItemPartFindAndReplaceProxy(this));
    }

    public boolean isDescriptionEmpty() {
        return this.layouter.isDescriptionEmpty();
    }

    public boolean hasChangedProperties(@NotNull final com.cydevia.alm.shared.dle.DleModel dleModel) {
        // True when the properties sidebar lists this part's work item reference among its changed
        // ids.
        final Set<WorkItemReference> changedIds = dleModel.getSidebarModel().getWorkItemPropertiesSidebar().getChangedWorkItemIds();
        return changedIds.contains(this.idHandler.getWorkItemReference());
    }

    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean isPlaceholder() {
        // Decided from the element's markup, not from the layouter's class, so it can hold before
        // render swaps in the placeholder layouter.
        return WorkItemLayouterPlaceholder.isPlaceholderElement(this.layouter.getElement());
    }

    public void replacePlaceholder(@NotNull final SharedRichTextArea area, @NotNull final String html) {
        // Only a placeholder layouter can be replaced; for any other layouter this does nothing.
        if (this.layouter instanceof WorkItemLayouterPlaceholder) {
            // DOM events are ignored while the placeholder HTML is swapped in, and the finally
            // block turns them back on even if replacement throws.
            area.getHandlers().ignoreDomEvents(true);
            try {
                ((WorkItemLayouterPlaceholder) this.layouter).replacePlaceholder(html);
            } finally {
                area.getHandlers().ignoreDomEvents(false);
            }
        }
    }

}
