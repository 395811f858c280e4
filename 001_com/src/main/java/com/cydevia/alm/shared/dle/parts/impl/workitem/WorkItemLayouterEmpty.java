/*
 * Acts as the layouter for a work item part that has no layout content. It renders an empty div
 * carrying the part id and always reports itself and its description as empty. Editing, pasting,
 * persisting, template and cleanup operations do nothing. The cursor is handled by a
 * SimplePartCursorFixer over the element, and key handling is not supported, so callers must not
 * request a key handler for this layouter.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.WorkItemTypeItem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemLayoutResolver;
import com.cydevia.alm.shared.dle.parts.WorkItemPartCursorMover;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartCursorFixer;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.PartKeyDownHandlerBase;
import com.cydevia.alm.shared.rt.parts.impl.SimplePartCursorFixer;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterEmpty extends WorkItemLayouterBase {


    public WorkItemLayouterEmpty(HtmlElement element, DocumentWorkItemElementIdHandler idHandler) {
        super(element, idHandler);
    }

    @Override
    public void render(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context, int top) {
        // The div id is taken from idHandler.toString(), while the TOC label below uses
        // idHandler.getId().
        HtmlTagBuilder div = builder.append().div();
        div.attributes().id(idHandler.toString());
        div.finished();
    }

    @Override
    public void reset() {
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public void moveContentToPart(@NotNull EditablePart newPart, @NotNull UiContext context) {

    }

    @Override
    public void append(@NotNull StrictList<RichTextNode> content) {
    }

    @NotNull
    @Override
    public PartCursorFixer fixCursor() {
        // A new fixer is built on every call, and moveCursor uses one for each mover it creates.
        return new SimplePartCursorFixer(element);
    }

    @NotNull
    @Override
    public WorkItemPartCursorMover moveCursor(@NotNull DleEventContext eventContext) {
        return new WorkItemPartCursorMover(eventContext, fixCursor());
    }

    @Override
    @Nullable
    public HtmlRangePoint fixCursorMoving(@NotNull HtmlRangePoint caret, @NotNull HtmlEvent event) {
        return null;
    }

    @Override
    @NotNull
    public PartKeyDownHandlerBase getKeyDownHandler(@NotNull AbstractEvent event, @NotNull HtmlRange range, @NotNull WorkItemPart part, @NotNull DleModel model) {
        // No key handling exists for this layouter, so any request fails immediately with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


    @Override
    public void renderEditableContentOnly(@NotNull HtmlBuilder builder, @NotNull RichTextRenderingContext context) {

    }

    @Override
    public void persistWorkItemFields(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
    }

    @NotNull
    @Override
    public HtmlRange getContentRange() {
        // The content range spans everything inside the element. For the rendered empty div, that
        // is its empty contents.
        return HtmlRange.createForNodeContents(element);
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForSimpleFormatting() {
        // No ranges are returned for formatting, so formatting and remove-formatting commands find
        // nothing to change here.
        return ImmutableStrictList.EMPTY;
    }

    @NotNull
    @Override
    public ReadOnlyStrictList<HtmlRange> getRangesForRemoveFormatting() {
        return ImmutableStrictList.EMPTY;
    }

    @Override
    public void showTypeIcon(boolean show) {

    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean isDescriptionEmpty() {
        return true;
    }

    @NotNull
    @Override
    public HtmlRange insertElementContentAtCursor(@NotNull HtmlRange range, @NotNull HtmlElement contentForPaste) {
        // Pasted content is not inserted, and the given range comes back unchanged.
        return range;
    }

    @Override
    public void processForPasting(@NotNull DlePasteContext pasteContext) {
        // do nothing
    }

    @Override
    public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
        //do nothing
    }

    @Override
    public boolean isMergeable(@NotNull RichTextMergeContext context, @NotNull WorkItemLayouter originalPartLayouter, @NotNull WorkItemLayouter serverPartLayouter) {
        // Reports any layouters as mergeable without inspecting them. The merge method itself does
        // nothing and returns false.
        return true;
    }

    @Override
    public boolean merge(@NotNull RichTextMergeContext context, @NotNull WorkItemLayouter originalPartLayouter, @NotNull WorkItemLayouter clientPartLayouter) {
        return false;
    }

    @NotNull
    @Override
    public String getTocLabel() {
        // With no title or description available, the TOC label is the raw element id.
        // getTitleOrDerivedTitle reuses the same value.
        return idHandler.getId();
    }

    @NotNull
    @Override
    public String getTitleOrDerivedTitle() {
        return getTocLabel();
    }

    @NotNull
    @Override
    public WorkItemTypeItem getLayoutWorkItemType() {
        // Returns a new default WorkItemTypeItem on each call, since no layout type is attached.
        return new WorkItemTypeItem();
    }

    @NotNull
    @Override
    public String getTypeIconUrl() {
        // A fixed generic type icon is used because no work item type is known.
        return "/cydevia/ria/images/enums/type_generic.gif";
    }

    @Override
    public void applyTemplate(@NotNull WorkItemLayoutResolver layouterResolver) {
        // do nothing
    }
}
