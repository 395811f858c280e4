/*
 * Finds the contiguous run of rows whose DOM elements overlap the vertical range between scrollTop
 * and scrollBottom of a scroll container. It assumes rows are ordered top to bottom by offset. One
 * binary search finds any overlapping row, then two bounded binary searches find the first and
 * last visible rows, and the rows between them are returned. Subclasses supply the row count, rows
 * by index, each row's element and the container. A missing row element, a DOM exception or an
 * empty row set all give an empty list.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Binary search for the rows visible in a scroll area.
 * 
 * @param <T>
 *            The row type
 */
public abstract class VisibleRowsBinarySearch<T> {
    /**
     * Does the binary search for rows in the scroll area.
     * 
     * @param scrollTop
     *            The top of the visible area.
     * @param scrollBottom
     *            The bottom of the visible area.
     * 
     * @return The list of visible rows
     */
    public List<T> search(final int scrollTop, final int scrollBottom) {

        if (getSize() == 0) {
            return new ArrayList<T>();
        }
        try {
            int lastIndex = getSize() - 1;
            int low = 0, high = lastIndex;
            int lowInvisble, highInvisible;
            // These hold the nearest rows known to lie wholly above or below the range. They start
            // one step outside the index range, meaning no such row is known yet.
            lowInvisble = low - 1;
            highInvisible = high + 1;
            int visibleIndex = -1;

            // Search for an element in following range [low, high] :
            while (low <= high) {
                int mid = (low + high) >> 1; // middle position of the range
                T row = getRow(mid);
                int rowTop = getRowTop(row);
                int rowBottom = getRowBottom(row, rowTop);

                // A row with no DOM element cannot be placed, so the whole search gives up with an
                // empty list.
                if (rowTop == -1 || rowBottom == -1) {
                    return new ArrayList<T>();
                }
                // A row ending above scrollTop moves the search downward. For example, with
                // scrollTop 200, a row spanning 150 to 180 sets low to mid+1.
                if (rowBottom < scrollTop) {
                    low = mid + 1;
                    lowInvisble = mid;
                } else if (rowTop > scrollBottom) {

                    high = mid - 1;
                    highInvisible = mid;
                } else {
                    // Visible row found.
                    visibleIndex = mid;
                    break;
                }
            }
            List<T> result = new ArrayList<T>();
            if (visibleIndex >= 0) {
                // Find first visible row:
                int firstVisibleIndex = visibleIndex;
                // Rows at or before lowInvisble are above the view, so the first visible row lies
                // between it and the found row. Math.max clamps the initial -1 to 0. Example: 20px
                // rows and range 50 to 90; the first search finds row 4, this finds row 2, the
                // next finds row 4, and rows 2 to 4 are returned.
                low = Math.max(0, lowInvisble);
                high = visibleIndex;
                while (low <= high) {
                    int mid = (low + high) >> 1; // middle position of the range
                    T block = getRow(mid);
                    boolean visible = isVisible(block, scrollTop, scrollBottom);
                    if (visible) {
                        high = mid - 1;
                        firstVisibleIndex = mid;
                    } else {
                        low = mid + 1;
                    }
                }
                // Find last visible row:
                int lastVisibleIndex = visibleIndex;
                low = visibleIndex;
                high = Math.min(lastIndex, highInvisible);
                while (low <= high) {
                    int mid = (low + high) >> 1; // middle position of the range
                    T block = getRow(mid);
                    boolean visible = isVisible(block, scrollTop, scrollBottom);
                    if (visible) {
                        low = mid + 1;
                        lastVisibleIndex = mid;
                    } else {
                        high = mid - 1;
                    }
                }

                // Collect items:
                for (int i = firstVisibleIndex; i <= lastVisibleIndex; ++i) {
                    result.add(getRow(i));
                }
            } else {
                // No row overlapped the range, so the final bounds are logged and the empty result
                // is returned.
                Logger.logStackTrace(new StringBuilder("visible row not found low:").append(low).append(" high:")
                        .append(high).append(" lastIndex:").append(lastIndex).append(" lowInvisble:")
                        .append(lowInvisble).append(" highInvisible:").append(highInvisible).toString());
            }
            return result;
        } catch (JavaScriptException e) {
            Logger.error("Error searching visible rows.", e);
            return new ArrayList<T>();
        }
    }

    protected int getRowTop(final T row) {
        Element domObject = getDOMObject(row);
        if (domObject == null) {
            return -1;
        }
        // The offset is measured relative to the scroll container, so it is comparable with
        // scrollTop and scrollBottom.
        return JSUtil.getOffsetTop(getScrollContainer(), domObject);
    }

    protected int getRowBottom(final T row, final int rowTop) {
        Element domObject = getDOMObject(row);
        if (domObject == null) {
            return -1;
        }
        // rowTop is passed in so the container offset is not computed twice.
        return rowTop + domObject.getOffsetHeight();
    }

    protected abstract Element getScrollContainer();

    protected boolean isVisible(final T row, final int scrollTop, final int scrollBottom) {
        if (row == null) {
            return false;
        }
        Element domObject = getDOMObject(row);
        if (domObject == null) {
            return false;
        }
        int offsetTop = JSUtil.getOffsetTop(getScrollContainer(), domObject);
        int offsetBottom = offsetTop + domObject.getOffsetHeight();
        // Overlap is strict, so a row whose bottom equals scrollTop counts as not visible. A row
        // spanning 40 to 50 with scrollTop 50 fails the check.
        if (offsetTop < scrollBottom && offsetBottom > scrollTop) {
            return true;
        }
        return false;
    }

    protected abstract int getSize();

    protected abstract T getRow(int index);

    protected abstract Element getDOMObject(T row);
}
