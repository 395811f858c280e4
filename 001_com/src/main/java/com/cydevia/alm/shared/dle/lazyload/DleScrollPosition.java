/*
 * Keeps the document's scroll position tied to an anchor part so that it can be applied again
 * after the content changes. The anchor is either the first visible part whose bottom reaches the
 * current scrollTop, or the part for a given element id. initPosition records whether scrollTop is
 * measured from the anchor's top or its bottom, and the pixel offset. restore refreshes the
 * anchor's id, hands this position to the lazy load handler and starts loading. adjustPosition
 * turns the anchor's new geometry back into a scrollTop. If no anchor is found, updatablePartId
 * stays null, and restore and adjustPosition then do nothing.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleScrollPosition {
    private DleUpdatablePartId updatablePartId;
    private boolean fixedToTop; // determines whether scrollTop should be adjusted relative to top or bottom
    private int offset; // offset between scrollTop and bottom or top depending on 'fixedToTop'

    /**
     * Constructor of DleScrollPosition with automatic choice of master part.
     *
     * @param context DleEventContext
     */
    public DleScrollPosition(@NotNull DleEventContext context) {
        DlePart partAtScrollPosition = getFirstVisiblePart(context);
        if (partAtScrollPosition != null) {
            initPosition(context, partAtScrollPosition);
        }
    }

    /**
     * Constructor of DleScrollPosition with set master part.
     *
     * @param context   DleEventContext
     * @param elementId id of master part
     */
    public DleScrollPosition(@NotNull DleEventContext context, @NotNull String elementId) {
        DlePart masterPart = context.getPartForElementId(elementId);
        if (masterPart != null) {
            initPosition(context, masterPart);
        }
    }

    private void initPosition(@NotNull DleEventContext context, @NotNull DlePart masterPart) {
        // The id handler is kept only for work item or heading parts, so that
        // DleUpdatablePartId.update can rebuild their element id later.
        this.updatablePartId = new DleUpdatablePartId(masterPart.getElement().getId());
        if (masterPart instanceof WorkItemOrHeadingPart) {
            this.updatablePartId.setPartIdHandler(((WorkItemOrHeadingPart) masterPart).getIdHandler());
        }

        int currentScrollTop = context.getScrollState().getScrollTop();
        int partTop = getAbsoluteTopForPart(masterPart);
        int partBottom = getAbsoluteBottomForPart(masterPart);

        // A part whose top equals scrollTop counts as fixed to top with offset 0. For example,
        // scrollTop 500 and part top 520 give fixedToTop with offset 20. A part spanning 400 to
        // 700 gives bottom-relative offset 200.
        fixedToTop = partTop >= currentScrollTop;
        if (fixedToTop) {
            offset = partTop - currentScrollTop;
        } else {
            offset = partBottom - currentScrollTop;
        }
    }

    public void adjustPosition(@NotNull DleEventContext context) {
        if (updatablePartId != null) {
            // The part is looked up again by id rather than kept, because the part objects may
            // have been replaced since this position was captured.
            DlePart masterPart = context.getPartForElementId(updatablePartId.getElementId());
            if (masterPart != null) {
                adjustPositionForPart(context, masterPart);
            }
        }
    }

    private void adjustPositionForPart(@NotNull DleEventContext context, @NotNull DlePart masterPart) {
        int result;
        if (fixedToTop) {
            // With offset 20, a part top that has moved to 820 gives scrollTop 800.
            result = getAbsoluteTopForPart(masterPart) - offset;
        } else {
            int newPartHeight = getClientHeightForPart(masterPart);
            // If the part is shorter than the offset, bottom minus offset would land above the
            // part's top. The check keeps the result inside the part.
            if (newPartHeight >= offset) {
                result = getAbsoluteBottomForPart(masterPart) - offset;
            } else {
                // part is now shorter than the stored offset, fall back to its top
                result = getAbsoluteTopForPart(masterPart);
            }
        }
        setScrollTop(context, result);
    }

    /**
     * Sets scroll position to master part defined in constructor.
     *
     * @param context DleEventContext
     */
    public void restore(@NotNull DleEventContext context) {
        if (updatablePartId == null) {
            return;
        }
        // Ids are updated before the lookup because element ids may have been renamed or newly
        // assigned since construction.
        updatablePartId.update(context);
        DlePart masterPart = context.getPartForElementId(updatablePartId.getElementId());
        if (masterPart != null) {
            DleLazyLoadHandler lazyLoadHandler = context.getModel().getContentModel().getLazyLoadHandler();
            // The position is registered before loading starts.
            lazyLoadHandler.requestPosition(this);
            lazyLoadHandler.loadWorkItems(context);
        }
    }

    public static int getAbsoluteTopForPart(@NotNull DlePart part) {
        return ((InternalHtmlElement) part.getElement()).getAbsoluteTop();
    }

    public static int getAbsoluteBottomForPart(@NotNull DlePart part) {
        return ((InternalHtmlElement) part.getElement()).getAbsoluteBottom();
    }

    private static int getClientHeightForPart(@NotNull DlePart part) {
        return ((InternalHtmlElement) part.getElement()).getClientHeight();
    }

    private static void setScrollTop(@NotNull DleEventContext context, int newScrollTop) {
        HtmlScrollState scrollState = context.getScrollState();
        // A new scroll state is set only when the value differs. It keeps the current scrollLeft.
        if (scrollState.getScrollTop() != newScrollTop) {
            scrollState = new HtmlScrollState(newScrollTop, scrollState.getScrollLeft(), null);
            context.setScrollState(scrollState); // Sets scroll position
        }
    }

    @Nullable
    private static DlePart getFirstVisiblePart(@NotNull DleEventContext context) {
        int currentScrollTop = context.getScrollState().getScrollTop();
        // Parts are checked in the order getVisibleParts returns them. The first one not wholly
        // above scrollTop wins. Returns null if the list is empty or every part ends above
        // scrollTop.
        for (DlePart part : context.getVisibleParts()) {
            int partBottom = getAbsoluteBottomForPart(part);
            if (partBottom >= currentScrollTop) {
                return part;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // fixedToTop is not included, so equal strings can still differ in which edge the offset
        // is measured from.
        return "DleScrollPosition [partId=" + updatablePartId + ", offset=" + offset + "]";
    }
}
