/*
 * Switches the lists covered by a range between ordered and unordered by replacing each list
 * element with a new element of the other tag. prepare collects the lists and must run before
 * execute, which throws if none were collected. execute swaps the lists, records each old element
 * against its replacement and returns the range remapped onto the new elements. createDleCommand
 * wraps this in a command. Its prepare registers the affected parts with the transaction before
 * collecting lists, and its execute reports recreated parts and sets the new selection.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.AbstractRichTextPageLayout;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ListTypeSwitcher {

    /**
     * Filled by prepare and consumed by execute.
     */
    private StrictList<HtmlElement> listsForReplace = new StrictListImpl<HtmlElement>();
    /**
     * Maps each replaced list to its replacement, used to remap range points.
     */
    private Map<HtmlElement, HtmlElement> old2new = new HashMap<HtmlElement, HtmlElement>();
    @NotNull
    private final HtmlRange range;
    /**
     * True converts ol to ul; false converts ul to ol.
     */
    private boolean ol2ul;

    public ListTypeSwitcher(@NotNull HtmlRange range, boolean ol2ul) {
        this.range = range;
        this.ol2ul = ol2ul;
    }

    public void prepare() {
        HtmlNode startListItem = ListUtils.findParentListItemElement(this.range.getStart());
        HtmlNode endListItem = ListUtils.findParentListItemElement(this.range.getEnd());
        // When both ends are in the same list item, only its parent list is collected, whatever
        // its tag.
        if (startListItem == endListItem && startListItem != null) {
            this.listsForReplace.add(ObjectUtils.notNull(startListItem.getParent()));
        } else {
            new HtmlRangeTreeIterator(this.range).visit(new VisitorImpl());
        }
    }

    @NotNull
    public HtmlRange execute() {
        if (this.listsForReplace.isEmpty()) {
            throw new IllegalStateException();
        }
        for (HtmlElement oldListElement : this.listsForReplace) {
            HtmlTagSelector<HtmlElement> tagSelector = oldListElement.createNewElement();

            HtmlElement newElement = ol2ul ? tagSelector.ul() : tagSelector.ol();
            // Only the style attribute is carried over to the new element.
            newElement.setAttribute("style", oldListElement.getAttribute().style());

            HtmlUtils.replaceByAnother(newElement, oldListElement);
            this.old2new.put(oldListElement, newElement);
        }
        // The new range is built from the remapped start and then the remapped end.
        return HtmlRange.atPoint(getNewPoint(this.range.getStart())).atPoint(getNewPoint(this.range.getEnd()));
    }

    private HtmlRangePoint getNewPoint(@NotNull HtmlRangePoint point) {
        HtmlNode oldContainer = point.getContainer();
        HtmlElement newContainer = this.old2new.get(oldContainer);
        // Only a point whose container is itself a replaced list moves to the new element, and it
        // keeps its offset.
        return newContainer == null ? point : new HtmlRangePoint(newContainer, point.getOffset());
    }

    private class VisitorImpl implements HtmlRangeTreeIterator.Visitor {

        private boolean firstIsSkipped = false;

        @Override
        public boolean visit(@NotNull HtmlNode node) {
            // Collects only lists of the source tag, so lists already of the target type are left
            // alone.
            if ((ol2ul && node.is().ol()) || (!ol2ul && node.is().ul())) {
                listsForReplace.add(node.asElement());
            }
            return false;
        }

        @Override
        public boolean shouldGoDeep(@NotNull HtmlNode node) {
            // The first node is always descended into. After that only list elements are, so
            // nested lists are reached through their parent lists.
            boolean result = !this.firstIsSkipped || node.is().xl();
            this.firstIsSkipped = true;
            return result;
        }

    }

    public static CommonCommand createDleCommand(@NotNull final HtmlRange selectionRange, final boolean wasOrdered) {
        return new CommonCommand() {
            // wasOrdered is passed as ol2ul, so an ordered list becomes unordered and vice versa.
            ListTypeSwitcher impl = new ListTypeSwitcher(selectionRange, wasOrdered);
            boolean onlyChangedParts;

            @Override
            public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
                CommonEventContextWithParts eventContext = transaction.getEventContext();
                StrictList<CommonRichTextPart> partsForChange = new PartListOperationImpl(eventContext, eventContext.getSelection()).getPartsForChange();
                // If PartListOperationImpl finds parts to change, only those are marked for
                // change. Otherwise every DlePart from the start part to the end part is marked
                // for removal.
                this.onlyChangedParts = !partsForChange.isEmpty();
                if (this.onlyChangedParts) {
                    for (CommonRichTextPart richTextPart : partsForChange) {
                        transaction.partForChange(richTextPart);
                    }
                } else {
                    visitPartFromRange(selectionRange, eventContext.getParts(), new PartVisitor<DlePart>() {
                        @Override
                        public boolean visit(@NotNull DlePart part) {
                            transaction.partForRemove(part);
                            return true;
                        }
                    });
                }
                // Lists are collected only after the parts are registered, and before execute
                // runs.
                this.impl.prepare();
                return true;
            }

            @Override
            public void execute(@NotNull CommonCommandTransaction transaction) {
                HtmlRange rangeForSelection = this.impl.execute();
                // In the removal case, the parts spanning the new range get fresh ids and are
                // reported as created.
                if (!onlyChangedParts) {
                    visitPartFromRange(rangeForSelection, transaction.getEventContext().getParts(), new PartVisitor<DlePart>() {
                        @Override
                        public boolean visit(@NotNull DlePart part) {
                            part.generateNewId(null);
                            transaction.partCreated(part);
                            return true;
                        }
                    });
                }
                transaction.getEventContext().setHtmlRange(rangeForSelection);
            }

            @SuppressWarnings({ "unchecked", "rawtypes" })
            private void visitPartFromRange(@NotNull HtmlRange range, @NotNull AbstractRichTextPageLayout parts, @NotNull PartVisitor visitor) {
                // Maps each range end to the part containing its container.
                CommonRichTextPart startPart = parts.getPartFor(range.getStart().getContainer());
                CommonRichTextPart endPart = parts.getPartFor(range.getEnd().getContainer());
                parts.visitParts(startPart, endPart, visitor);
            }

        };
    }

}
