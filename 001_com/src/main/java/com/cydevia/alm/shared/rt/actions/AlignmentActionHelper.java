/*
 * Finds the elements an alignment change applies to. For each selected range this is the nearest
 * paragraph above the range's start container, or, when there is none, the cell that CellUtils
 * finds for it within the part element. The same set serves both checking and executing, and no
 * new selection range is offered.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlignmentActionHelper  {

    @NotNull
    private final ReadOnlyStrictList<HtmlRange> ranges;

    @NotNull
    private final HtmlElement partElement;

    public AlignmentActionHelper(@NotNull ReadOnlyStrictList<HtmlRange> ranges, @NotNull HtmlElement partElement) {
        this.ranges = ranges;
        this.partElement = partElement;
    }

    @NotNull
    public Iterable<HtmlElement> getElementsForCheck() {
        return getAllContainerElements();
    }

    @NotNull
    public Iterable<HtmlElement> getElementsForExecute() {
        return getAllContainerElements();
    }

    @Nullable
    public HtmlRange getRangeForNewSelection() {
        return null;
    }

    @NotNull
    private HtmlElement getContainerElement(@NotNull HtmlRange range) {
        // Only the start of each range counts, so a range that spans two paragraphs yields just
        // the first one.
        HtmlNode container = range.getStart().getContainer();
        HtmlNode p = container.findAncestor(new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode node) {
                boolean isP = node.is().p();        
                if(isP || partElement == node && isP) {
                    return true;
                }
                return false;
            }
        });
        return p != null ? p.asElement() : CellUtils.findParentCell(partElement, container);
    }

    @NotNull
    protected StrictCollection<HtmlElement> getAllContainerElements() {
        // A set is used so that ranges inside the same paragraph add it only once; three carets in
        // one paragraph give one element.
        StrictHashSet<HtmlElement> result = new StrictHashSet<HtmlElement>();
        for (HtmlRange r : ranges) {
            result.add(getContainerElement(r));
        }
        return result;
    }

}
