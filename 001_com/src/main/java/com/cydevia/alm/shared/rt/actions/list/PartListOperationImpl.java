/*
 * Removes list markup from a rich-text selection that is split into parts, and provides the
 * command base that list commands share. A command from getRemoveListCommand, or from any
 * DleCommandImpl subclass, builds a fresh operation object in prepare from the transaction's event
 * context. It then registers the parts to change and the parts to remove. In execute it runs the
 * edit and reports every part collected in createdParts. Work-item and in-table selections are
 * edited inside their own part. Other normal-part selections have their parts registered for
 * removal, and the resulting paragraph parts are reported as created.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideNormalPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PartListOperationImpl {

    @NotNull
    protected final CommonEventContextWithParts context;

    @NotNull
    protected final CommonSelectionWithParts selection;

    /**
     * Grows during the edit and is read by DleCommandImpl.execute afterwards to report the new
     * parts to the transaction.
     */
    protected final StrictList<CommonRichTextPart> createdParts = new StrictListImpl<>();

    public PartListOperationImpl(@NotNull CommonEventContextWithParts context, @NotNull CommonSelectionWithParts selection) {
        this.context = context;
        this.selection = selection;
    }

    /**
     * True only when the selection lies inside one normal part and ListUtils places its range in a
     * table. Such selections are edited in place, so getPartsForChange and getPartsForRemove use
     * this test to choose between changing the part and removing it.
     */
    boolean isInsideTableInNormalPart() {
        if (this.selection instanceof SelectionInsideNormalPart && ListUtils.isInsideTable(getSelectionRange())) {
            return true;
        }

        return false;
    }

    @NotNull
    public HtmlRange getSelectionRange() {
        // A missing range throws IllegalStateException, so every caller past this point can rely
        // on a non-null range.
        HtmlRange range = this.selection.getRange();
        if (range == null) {
            throw new IllegalStateException();
        }
        return range;
    }

    @NotNull
    protected StrictList<NormalPart> collectAllPartsFromSelection(SelectionOfParts selectionOfParts) {
        final StrictList<NormalPart> parts = new StrictListImpl<>();

        this.context.getParts().visitParts(selectionOfParts.getStartPart(), selectionOfParts.getEndPart(), new PartVisitor<CommonRichTextPart>() {

            @Override
            public boolean visit(@NotNull CommonRichTextPart part) {
                parts.add((NormalPart) part);
                return true;
            }

        });

        return parts;
    }

    @NotNull
    protected ParagraphPart convertListPartToParagraph(@NotNull ListPart listPart) {
        ParagraphPart paragraph = this.context.getParts().createAfter(listPart).paragraph();
        extractListItemContent(paragraph.getElement(), listPart.getElement());
        this.createdParts.add(paragraph);
        listPart.remove();
        return paragraph;
    }

    /**
     * Flattens list content into one paragraph. An li gives all its child nodes, with a br
     * appended when its last node is not a br, so each item stays on its own line; an empty li
     * gives nothing. A list element recurses into its children, and any other node is skipped.
     * Example: <ul><li>a</li><li>b<br></li></ul> yields a, br, b, br.
     */
    private void extractListItemContent(@NotNull HtmlElement paragraphElement, @NotNull HtmlNode element) {
        if (element.is().li()) {
            List<HtmlNode> liContent = element.asElement().getChildNodes().toArrayList();
            if (!liContent.isEmpty() && !liContent.get(liContent.size() - 1).is().br()) {
                liContent.add((HtmlNode) element.createNewElement().br());
            }
            paragraphElement.getChildNodes().addAll(liContent);

        } else if (element.is().xl()) {
            for (HtmlNode node : new StrictListImpl<HtmlNode>(element.asElement().getChildNodes())) {
                extractListItemContent(paragraphElement, node);
            }
        }
    }

    @NotNull
    public static CommonCommand getRemoveListCommand() {
        return new DleCommandImpl() {

            @Override
            protected void executeImpl(@NotNull CommonEventContextWithParts eventContext) {
                // The selection is read during prepare, not when the command is built. When
                // removeList returns null, the editor selection is left unchanged.
                HtmlRange newSelection = this.commandImpl.removeList();
                if (newSelection != null) {
                    eventContext.setHtmlRange(newSelection);
                }
            }

            @NotNull
            @Override
            protected PartListOperationImpl createImpl(@NotNull CommonEventContextWithParts eventContext) {
                return new PartListOperationImpl(eventContext, eventContext.getSelection());
            }

        };
    }

    @Nullable
    private HtmlRange removeList() {
        HtmlRange result = null;
        HtmlRange selectionRange = getSelectionRange();
        if (this.selection instanceof SelectionInsideWorkItemPart || isInsideTableInNormalPart()) {
            result = ListUnmarker.unmark(selectionRange, ListUtils.collectListsForRemove(selectionRange)).getLast().getRange();
        } else if (this.selection instanceof SelectionInsideNormalPart) {
            result = unmarkForOnePart(selectionRange);
        } else if (this.selection instanceof SelectionOfParts) {
            StrictList<HtmlRange> subRanges = new StrictListImpl<>();
            for (NormalPart listPart : collectAllPartsFromSelection((SelectionOfParts) this.selection)) {
                HtmlRange range = selectionRange.intersect(HtmlRange.createForNodeContents(listPart.getElement()));
                if (range != null) {
                    subRanges.add(range);
                }
            }
            //unmark for each part in reversed order so the newly created DOM structures won't ruin the ranges
            for (int i = subRanges.size() - 1; i >= 0; i--) {
                HtmlRange subRange = subRanges.get(i);
                // The loop runs backwards, so the final result comes from index 0. For sub-ranges
                // r0, r1, r2 the order is r2, r1, r0, and the caret lands in the paragraph made
                // for r0, the first part.
                result = unmarkForOnePart(subRange);
            }
        }

        return result;
    }

    @NotNull
    private HtmlRange unmarkForOnePart(@NotNull HtmlRange selectionRange) {
        ListUnmarker unmarker = new ListUnmarker(selectionRange);

        for (HtmlElement paragraphs : unmarker.getBorderLists()) {
            this.createdParts.add(ObjectUtils.notNull(this.context.getParts().getPartFor(paragraphs)));
        }

        // all new paragraph should be in separate parts
        HtmlElement createdParagraph = null;
        for (HtmlElement span : unmarker.getNewContainers()) {
            createdParagraph = span.createNewElement().p();
            HtmlUtils.replaceByAnother(createdParagraph, span);

            // A trailing br is removed only from a non-empty paragraph; an empty one has no last
            // child to inspect.
            if (!createdParagraph.isEmpty()) {
                HtmlNode lastChild = ObjectUtils.notNull(createdParagraph.getLastChild());
                if (lastChild.is().br()) {
                    lastChild.removeFromParent();
                }
            }

            this.createdParts.add(ObjectUtils.notNull(this.context.getParts().getPartFor(createdParagraph)));
        }

        return HtmlRange.createForNodeContents(ObjectUtils.notNull(createdParagraph)).collapse(false);
    }

    @NotNull
    public StrictList<CommonRichTextPart> getPartsForChange() {
        // Work-item and in-table selections keep their part and edit it, so that part alone is
        // registered for change. Any other selection yields an empty list.
        StrictList<CommonRichTextPart> parts = new StrictListImpl<>();
        if (this.selection instanceof SelectionInsideWorkItemPart) {
            parts.add(((SelectionInsideWorkItemPart) this.selection).getPart());
        } else if (isInsideTableInNormalPart()) {
            parts.add(((SelectionInsideNormalPart) this.selection).getPart());
        }
        return parts;
    }

    @NotNull
    public StrictList<CommonRichTextPart> getPartsForRemove() {
        // Lists every part from start to end for a multi-part selection, or the single part of a
        // normal-part selection outside a table. Work-item and in-table selections yield none,
        // which mirrors getPartsForChange.
        final StrictList<CommonRichTextPart> parts = new StrictListImpl<>();
        if (this.selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) this.selection;
            this.context.getParts().visitParts(selectionOfParts.getStartPart(), selectionOfParts.getEndPart(), new PartVisitor<CommonRichTextPart>() {

                @Override
                public boolean visit(@NotNull CommonRichTextPart part) {
                    parts.add(part);
                    return true;
                }

            });
        } else if (this.selection instanceof SelectionInsideNormalPart && !isInsideTableInNormalPart()) {
            parts.add(((SelectionInsideNormalPart) this.selection).getPart());
        }
        return parts;
    }

    /**
     * Subclasses supply createImpl and executeImpl. prepare must run before execute, because
     * commandImpl is set only in prepare.
     */
    protected static abstract class DleCommandImpl implements CommonCommand {

        protected PartListOperationImpl commandImpl;

        @NotNull
        protected abstract PartListOperationImpl createImpl(@NotNull CommonEventContextWithParts eventContext);

        protected abstract void executeImpl(@NotNull CommonEventContextWithParts eventContext);

        @Override
        public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
            this.commandImpl = createImpl(transaction.getEventContext());

            for (CommonRichTextPart part : partForChange()) {
                transaction.partForChange(part);
            }
            for (CommonRichTextPart part : partsForRemove()) {
                transaction.partForRemove(part);
            }
            return true;
        }

        @NotNull
        protected StrictList<CommonRichTextPart> partsForRemove() {
            return this.commandImpl.getPartsForRemove();
        }

        @NotNull
        protected StrictList<CommonRichTextPart> partForChange() {
            return this.commandImpl.getPartsForChange();
        }

        @Override
        public void execute(@NotNull CommonCommandTransaction transaction) {
            executeImpl(transaction.getEventContext());

            // Created parts are reported only after executeImpl, since they are collected while
            // the edit runs.
            for (CommonRichTextPart part : this.commandImpl.createdParts) {
                transaction.partCreated(part);
            }
        }
    }
}
