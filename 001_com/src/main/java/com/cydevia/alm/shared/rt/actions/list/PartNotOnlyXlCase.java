/*
 * Turns a selection that does not consist only of lists into a new ordered or unordered list.
 * createCommand returns a command that builds a fresh DleImpl from the transaction's selection at
 * prepare time. At execute time, createList edits the document and stores the caret in the
 * enclosing case's rangeForSelection, which executeImpl then passes to the event context.
 * Work-item and in-table selections are converted within a formatting range of their part.
 * Normal-part and multi-part selections get a new list part after the first selected part: their
 * selected content moves into it, and any unselected head or tail is split off into new paragraph
 * parts.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.impl.CellContainerPart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideNormalPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

/**
 * This case handles top level parts with selection:
 * <li> special DLE nodes: WI, PieChart, TR
 * <li> paragraphs, headings
 * <li> mixed content: part of PieChart, part of paragraphs, part of heading (when select cells via keyboard)
 * If the selection ends in the middle of the top level part (paragraph or heading or heading children), then split
 * the part: part with list (new list) + part with paragraph
 */
class PartNotOnlyXlCase extends NotOnlyXlCase implements PartListCase {

    /**
     * Built from the context at construction, but used only to create the command; the edit runs
     * on the DleImpl that the command creates in prepare.
     */
    private DleImpl impl;

    public PartNotOnlyXlCase(@NotNull CommonEventContextWithParts context, @NotNull CommonSelectionWithParts selection) {
        this.impl = new DleImpl(context, selection);
    }

    @NotNull
    @Override
    public CommonCommand createCommand(boolean ordered) {
        return this.impl.getCreateListCommand(ordered);
    }

    /**
     * Because this is an inner class, every DleImpl, including those the command creates, writes
     * rangeForSelection on the same enclosing case.
     */
    private class DleImpl extends PartListOperationImpl {

        public DleImpl(@NotNull CommonEventContextWithParts context, @NotNull CommonSelectionWithParts selection) {
            super(context, selection);
        }

        @NotNull
        private HtmlRange getSimpleFormattingRange(@NotNull WorkItemPart part) {
            HtmlRange range = getSelectionRange();
            for (HtmlRange simpleRange : part.getRangesForSimpleFormatting()) {
                if (simpleRange.contains(range)) {
                    return simpleRange;
                }
            }

            throw new IllegalStateException("Action in this case should be disabled");
        }

        public CommonCommand getCreateListCommand(final boolean ordered) {
            return new DleCommandImpl() {

                @Override
                protected void executeImpl(@NotNull CommonEventContextWithParts eventContext) {
                    ((DleImpl) this.commandImpl).createList(ordered);
                    // Every branch of createList that returns normally sets rangeForSelection
                    // before this line reads it.
                    eventContext.setHtmlRange(PartNotOnlyXlCase.this.rangeForSelection);
                }

                @NotNull
                @Override
                protected PartListOperationImpl createImpl(@NotNull CommonEventContextWithParts eventContext) {
                    return new DleImpl(eventContext, eventContext.getSelection());
                }

            };
        }

        /**
         * In-table is tested before the plain normal-part case because both are
         * SelectionInsideNormalPart. In the reverse order, table selections would go down the
         * part-splitting path.
         */
        public void createList(boolean ordered) {

            if (this.selection instanceof SelectionInsideWorkItemPart) {
                SelectionInsideWorkItemPart insideWorkItemPart = (SelectionInsideWorkItemPart) this.selection;
                DlePart part = insideWorkItemPart.getPart();

                /*
                  when user select from nested text inside WI to nested some HTML tag
                  like one paragraph inside WI -> split WI and create list
                 */
                HtmlRange formattingRange = getSimpleFormattingRange((WorkItemPart) part);
                PartNotOnlyXlCase.this.rangeForSelection = new Impl(this.context, getSelectionRange(), formattingRange).convertToList(ordered);
            } else if (isInsideTableInNormalPart()) {
                NormalPart part = ((SelectionInsideNormalPart) this.selection).getPart();

                // Inside a table, the contents of the whole part bound the conversion in place of
                // a work-item formatting range.
                HtmlRange formattingRange = HtmlRange.createForNodeContents(part.getElement());
                PartNotOnlyXlCase.this.rangeForSelection = new Impl(this.context, getSelectionRange(), formattingRange)
                        .convertToList(ordered);

            } else if (this.selection instanceof SelectionInsideNormalPart) {
                SelectionInsideNormalPart selectionInsideNormalPart = (SelectionInsideNormalPart) this.selection;
                NormalPart previousPart = selectionInsideNormalPart.getPart();
                // The single part is both the only part to convert and the anchor after which the
                // new list is created.
                StrictListImpl<NormalPart> parts = new StrictListImpl<NormalPart>(previousPart);

                convertNormalPartsToList(previousPart, parts, ordered);

            } else if (this.selection instanceof SelectionOfParts) {
                StrictList<NormalPart> parts = collectAllPartsFromSelection((SelectionOfParts) this.selection);
                // The first selected part is the anchor, so the collected list must not be empty
                // here.
                NormalPart previousPart = parts.get(0);

                convertNormalPartsToList(previousPart, parts, ordered);
            } else {
                throw new IllegalStateException("Unknow selection");
            }

        }

        /**
         * Clips the selection to each part's contents, giving ranges that run parallel to parts.
         * Each part must overlap the selection, since notNull is applied to the intersection.
         * Paragraph parts have their clipped range expanded by ListUtils. The caret goes to the
         * list contents, shrunk to content and collapsed.
         */
        private void convertNormalPartsToList(@NotNull NormalPart previousPart, @NotNull StrictList<NormalPart> parts, boolean ordered) {
            HtmlRange range = getSelectionRange();

            StrictList<HtmlRange> ranges = new StrictListImpl<>();
            for (NormalPart normalPart : parts) {
                HtmlRange elementRange = HtmlRange.createForNodeContents(normalPart.getElement());
                HtmlRange currentRange = ObjectUtils.notNull(range.intersect(elementRange));
                if (normalPart instanceof ParagraphPart) {
                    //selection from partially selected non-top-level paragraphs should be expanded
                    currentRange = ListUtils.expandSelectionRangeInText(currentRange, elementRange);
                }
                ranges.add(currentRange);
            }

            // The list exists before any content moves, so head paragraphs created before it and
            // tail paragraphs created after it end up around it in document order.
            ListPart listPart = this.context.getParts().createAfter(previousPart).list(ordered);
            this.createdParts.add(listPart);

            extractToListPart(listPart, parts, ranges);

            PartNotOnlyXlCase.this.rangeForSelection = HtmlRange
                    .createForNodeContents(listPart.getElement())
                    .shrinkBoundariesToContent(false, false)
                    .collapse(false);
        }

        private void extractToListPart(@NotNull ListPart listPart, StrictList<NormalPart> parts, StrictList<HtmlRange> ranges) {
            // parts.get(i) and ranges.get(i) stay paired by index. Cell-container parts move
            // whole: a list part's element is appended as it is, nesting it under the new list,
            // and any other part is wrapped in a new li. Other parts have their range surrounded
            // by a new li. The first part's content before that li and the last part's content
            // after it go into new paragraph parts, so with a single part both splits can happen.
            for (int i = 0; i < parts.size(); i++) {
                NormalPart normalPart = parts.get(i);
                if (normalPart instanceof CellContainerPart) {
                    // will wrap whole part
                    normalPart.remove();

                    HtmlNode newElementInList;
                    if (normalPart instanceof ListPart) {
                        newElementInList = normalPart.getElement(); // it is also XL just append the current node
                    } else {
                        HtmlElement newListItem = listPart.getElement().createNewElement().li();
                        newListItem.appendChild(normalPart.getElement());
                        newElementInList = newListItem;
                    }

                    listPart.getElement().appendChild(newElementInList);
                } else {
                    HtmlRange currentRange = ranges.get(i);
                    HtmlElement newListItem = listPart.getElement().createNewElement().li();
                    currentRange.execute().surroundContents(newListItem);

                    if (i == 0) {
                        // This range runs from the part's start to just before the li and holds
                        // the unselected head. The split happens only when the range is not
                        // collapsed after shrinking to content.
                        HtmlRange startingRange = HtmlRange.startOf(normalPart.getElement()).before(newListItem);
                        if (!startingRange.shrinkBoundariesToContent(true, false).isCollapsed()) {
                            // split old part
                            ParagraphPart newParagraph = this.context.getParts().createBefore(listPart).paragraph();
                            this.createdParts.add(newParagraph);
                            // The span carries the range's nodes into the new paragraph as one
                            // element and is then replaced by its own content, leaving only the
                            // moved nodes.
                            HtmlElement tempSpan = newParagraph.getElement().createNewElement().span();
                            startingRange.execute().surroundContents(tempSpan);
                            newParagraph.getElement().appendChild(tempSpan);
                            HtmlUtils.replaceByContent(tempSpan);
                        }
                    }

                    if (i == parts.size() - 1) {
                        // Same as the head split, but for the content from after the li to the
                        // part's end, placed in a paragraph after the list.
                        HtmlRange endingRange = HtmlRange.after(newListItem).endOf(normalPart.getElement());
                        if (!endingRange.shrinkBoundariesToContent(true, false).isCollapsed()) {
                            // split old part
                            ParagraphPart newParagraph = this.context.getParts().createAfter(listPart).paragraph();
                            this.createdParts.add(newParagraph);
                            HtmlElement tempSpan = newParagraph.getElement().createNewElement().span();
                            endingRange.execute().surroundContents(tempSpan);
                            newParagraph.getElement().appendChild(tempSpan);
                            HtmlUtils.replaceByContent(tempSpan);
                        }
                    }
                    // The li is appended and trimmed, and only then is the old part removed, after
                    // its selected content and any split-off head or tail have moved out.
                    listPart.getElement().appendChild(newListItem);
                    ListUtils.trimListItem(newListItem);

                    normalPart.remove();
                }

            }
        }
    }
}
