/*
 * Splits a formatting selection into ranges that each lie either inside one cell or outside every
 * cell container, so that formatting can be applied piece by piece. The public find first clips
 * the selection to the formatting range unless that range covers the whole body, answers a
 * collapsed caret directly, and otherwise widens to the common ancestor or its enclosing cell or
 * cell container. It records the chain of boundary points from each selection end up to that
 * ancestor and passes them into the protected find, which alternates with findInCellContainer:
 * find emits the gaps between cell containers, and findInCellContainer enumerates the cells of one
 * container and recurses into each. Only the first child visited receives the start points and
 * only the last receives the end points; the children in between get null and are covered whole.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormattingRangesFinder {

    @NotNull
    public static StrictList<HtmlRange> find(
        @NotNull HtmlRange originalFormattingRange,
        @NotNull HtmlRange selection
    ) {
        // A whole-body formatting range puts no limit on the selection, so clipping is skipped.
        if (!isWholeBody(originalFormattingRange)) {
            @Nullable
            HtmlRange selectionIntersection = selection.intersect(originalFormattingRange);
            // No overlap with the formatting range means there is nothing to format.
            if (selectionIntersection == null) {
                return new StrictListImpl<>();
            }
            selection = selectionIntersection;
        }
        if (selection.isCollapsed()) {
            return findForCollapsed(selection);
        }
        return findForNotCollapsed(selection);
    }

    /**
     * True only for a range from offset 0 to the max offset of the body itself, e.g. body with
     * three children, from (body, 0) to (body, 3).
     */
    private static boolean isWholeBody(@NotNull HtmlRange range) {
        final HtmlRangePoint start = range.getStart();
        final HtmlRangePoint end = range.getEnd();
        final HtmlNode container = start.getContainer();
        return
            container.is().body() &&
            container == end.getContainer() &&
            start.getOffset() == 0 &&
            end.getOffset() == container.getMaxOffset()
        ;
    }

    @NotNull
    private static StrictList<HtmlRange> findForCollapsed(@NotNull HtmlRange selection) {
        @Nullable
        HtmlNode parentCell = selection.getStart().getContainer().findAncestor(CellUtils.CELL_OR_CELL_CONTAINER_SELECTOR);
        final StrictList<HtmlRange> result = new StrictListImpl<>();
        // A caret is kept when it is outside any cell or cell container, or when the nearest match
        // is a cell; a caret whose nearest match is a container between cells yields an empty
        // list.
        if (parentCell == null || CellUtils.isCellElement(parentCell)) {
            result.add(selection);
        }
        return result;
    }

    @NotNull
    private static StrictList<HtmlRange> findForNotCollapsed(@NotNull HtmlRange selection) {
        HtmlNode ancestorContainer = selection.analyze().getCommonAncestorContainer();
        @Nullable
        HtmlNode parentCell = ancestorContainer.findAncestor(CellUtils.CELL_OR_CELL_CONTAINER_SELECTOR);
        // Widening to the enclosing cell or cell container lets the split start at a cell boundary
        // instead of somewhere inside the table or list structure.
        if (parentCell != null) {
            ancestorContainer = parentCell;
        }

        // These chains let findPointOffset and createPoint look up the selection's offset at any
        // container between the boundary and ancestorContainer.
        ImmutableStrictList<HtmlRangePoint> startPoints = selection.getStart().getParentPoints(false, ancestorContainer).toImmutable();
        ImmutableStrictList<HtmlRangePoint> endPoints = selection.getEnd().getParentPoints(true, ancestorContainer).toImmutable();
        return find(ancestorContainer, startPoints, endPoints);
    }

    /**
     * A null point list means the corresponding side is unbounded within the container: offsets
     * fall back to its start or end.
     */
    @NotNull
    protected static StrictList<HtmlRange> find(
        @NotNull HtmlNode originalContainer,
        @Nullable ImmutableStrictList<HtmlRangePoint> startPoints,
        @Nullable ImmutableStrictList<HtmlRangePoint> endPoints
    ) {

        final StrictList<HtmlRange> result = new StrictListImpl<>();
        // Here the container is a cell or an ordinary node, so ranges are emitted for the gaps
        // around any nested cell containers, and each container is descended into.
        if (!CellUtils.isCellContainerElement(originalContainer)) {

            // then get all cell containers on range

            HtmlRangePoint originalRangeStart = new HtmlRangePoint(originalContainer, findPointOffset(startPoints, originalContainer, false));
            HtmlRangePoint originalRangeEnd = new HtmlRangePoint(originalContainer, findPointOffset(endPoints, originalContainer, true));
            StrictList<HtmlNode> cellContainers = collectCellContainers(new HtmlRange(originalRangeStart, originalRangeEnd));

            // For all cell containers in range find ranges bounded with them,
            // but use passed endpoints on originalContainer

            HtmlRangePoint point = createPoint(originalContainer, startPoints, false);
            HtmlRangePoint endPoint = createPoint(originalContainer, endPoints, true);
            int size = cellContainers.size();
            for (int i = 0; i < size; i++) {
                final HtmlNode cellContainer = cellContainers.get(i);
                // The leading gap is skipped when the first container holds the start, since the
                // selection begins inside it and there is nothing before it to format.
                if (i > 0 || !cellContainer.isOrHasDescendant(point.getContainer()))  {
                    result.add(HtmlRange.atPoint(point).before(cellContainer));
                }

                boolean last = (i + 1) == size;
                // Only the last container is bounded by the selection end; earlier ones are
                // processed to their own end.
                final ImmutableStrictList<HtmlRangePoint> childEndPoints = last? endPoints: null;
                findInCellContainer(result, cellContainer, startPoints, childEndPoints);
                // Cleared after the first container so later containers are covered from their
                // beginning.
                startPoints = null;

                // When the last container holds the end, clearing endPoint suppresses the trailing
                // gap range below.
                if (last && cellContainer.isOrHasDescendant(endPoint.getContainer())) {
                    endPoint = null;
                } else {
                    point = HtmlRangePoint.createAfter(cellContainer);
                }
            }

            if (endPoint != null) {
                result.add(new HtmlRange(point, endPoint));
            }
        } else {
            // The container itself holds cells, so its cells are enumerated directly with both
            // boundary chains.
            findInCellContainer(result, originalContainer, startPoints, endPoints);
        }

        return result;
    }

    @NotNull
    private static HtmlRangePoint createPoint(@NotNull HtmlNode node, @Nullable ImmutableStrictList<HtmlRangePoint> points, boolean end) {
        // The loop only tests whether node appears as a container in the chain; the point returned
        // is the chain's last entry, not the matching one.
        if (points != null) {
            for (HtmlRangePoint point : points) {
                if (point.getContainer() == node) {
                    return points.get(points.size() - 1);
                }
            }
        }
        // Without a matching point, the range runs to the container's start or end.
        return end? HtmlRangePoint.createAtEnd(node): HtmlRangePoint.createAtStart(node);
    }

    @NotNull
    private static StrictList<HtmlNode> collectCellContainers(@NotNull HtmlRange originalFormattingRange) {
        // Collect cell container elements at range (they actually can be cells)

        final StrictList<HtmlNode> cellContainers = new StrictListImpl<>();
        // Each node found is filtered again so only real cell container elements are kept.
        for (HtmlNode htmlNode : HtmlUtils.getAllLeafs(originalFormattingRange, CellUtils.CELL_CONTAINER_SELECTOR)) {
            if (CellUtils.isCellContainerElement(htmlNode)) {
                cellContainers.add(htmlNode);
            }
        }
        return cellContainers;
    }

    @NotNull
    private static StrictList<HtmlNode> collectCellCandidates(
        @NotNull HtmlNode cellContainer,
        @Nullable ImmutableStrictList<HtmlRangePoint> startPoints,
        @Nullable ImmutableStrictList<HtmlRangePoint> endPoints
    ) {
        // Find all available cells in the container which are intersected with range

        final StrictList<HtmlNode> cells = new StrictListImpl<>();
        // For xl containers the direct children in the offset window are the cells, e.g. from 1
        // and to 3 yields children 1 and 2.
        if (cellContainer.is().xl()) {
            StrictList<HtmlNode> childNodes = cellContainer.asElement().getChildNodes();
            int from = findPointOffset(startPoints, cellContainer, false);
            int to = findPointOffset(endPoints, cellContainer, true);
            for (int i = from; i < to; i++) {
                cells.add(childNodes.get(i));
            }
            return cells;
        }

        // Tables nest cells below intermediate elements, so they are collected recursively.
        collectTableCells(cells, cellContainer.asElement(), startPoints, endPoints);
        return cells;
    }

    /**
     * Returns the offset of the point whose container is node; otherwise 0 for a start or max
     * offset for an end, e.g. 4 for an end in a node with four children.
     */
    private static int findPointOffset(@Nullable ImmutableStrictList<HtmlRangePoint> points, @NotNull HtmlNode node, boolean end) {
        if (points != null) {
            for (HtmlRangePoint point : points) {
                if (point.getContainer() == node) {
                    return point.getOffset();
                }
            }
        }
        return end? node.getMaxOffset(): 0;
    }

    private static void findInCellContainer(
        @NotNull StrictList<HtmlRange> ranges,
        @NotNull HtmlNode cellContainer,
        @Nullable ImmutableStrictList<HtmlRangePoint> startPoints,
        @Nullable ImmutableStrictList<HtmlRangePoint> endPoints
    ) {

        final StrictList<HtmlNode> cellCandidates = collectCellCandidates(cellContainer, startPoints, endPoints);
        int size = cellCandidates.size();
        for (int i = 0; i < size; i++) {
            final HtmlNode cellCandidate = cellCandidates.get(i);
            // Only the last candidate receives the end chain; start is cleared below after the
            // first, so middle cells are covered whole.
            final ImmutableStrictList<HtmlRangePoint> childEndPoints = (i + 1) == size? endPoints: null;
            // Nested containers recurse here, while cells go back to find, which splits around any
            // containers inside the cell.
            if (CellUtils.isCellContainerElement(cellCandidate)) {
                findInCellContainer(ranges, cellCandidate, startPoints, childEndPoints);
            } else {
                ranges.addAll(find(cellCandidate, startPoints, childEndPoints));
            }
            startPoints = null;
        }
    }

    private static void collectTableCells(
        @NotNull StrictList<HtmlNode> cells,
        @NotNull HtmlElement element,
        @Nullable ImmutableStrictList<HtmlRangePoint> startPoints,
        @Nullable ImmutableStrictList<HtmlRangePoint> endPoints
    ) {

        // Bounding the child window by the chains limits collection to the table parts the
        // selection touches.
        final int from = findPointOffset(startPoints, element, false);
        final int to = findPointOffset(endPoints, element, true);
        StrictList<HtmlNode> childNodes = element.getChildNodes();
        for (int i = from; i < to; i++) {
            HtmlNode childNode = childNodes.get(i);
            if (HtmlUtils.TABLE_CELL_SELECTOR.matches(childNode)) {
                cells.add(childNode);
            } else if (childNode.isElement()) {
                // Non-cell elements are descended into, with the end chain given only to the last
                // child in the window.
                final ImmutableStrictList<HtmlRangePoint> childEndPoints = (i + 1) == to? endPoints: null;
                collectTableCells(cells, childNode.asElement(), startPoints, childEndPoints);
            }
            startPoints = null;
        }
    }
}
