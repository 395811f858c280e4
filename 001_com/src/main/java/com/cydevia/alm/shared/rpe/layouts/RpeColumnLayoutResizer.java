/*
 * Shows drag handles on column borders while the mouse moves over a page layout, and turns drags
 * into column width commands. handleMouseMove finds the column reference under the pointer. Only
 * when that reference changes and no drag is running does it build a Handler, which fills a 1px
 * popup's flow panel with up to two horizontal drag panels: one on the border with the previous
 * column and one on the border with the next. A drag value change runs inside the content model's
 * event context, converts the pixel delta into a percentage of the row width, registers a
 * ChangeColumnWidthCommand and rebuilds the handles. Scrolling hides the popup and forgets the
 * reference, so the next move builds the handles again.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpeContentModel;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.events.RichPageEditEvent;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeColumnLayoutResizer {
    @NotNull
    private final RpeContentModel model;

    @NotNull
    private final SharedRichTextArea area;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedPopupPanel popupPanel;

    @NotNull
    private final SharedCompositePanel flowPanel;

    /**
     * Column the handles were built for; Handler reads it in its constructor, so it must be set
     * before any Handler is created.
     */
    private RpeColumnLayoutColumn.Reference lastReference;

    /**
     * Set by the drag listeners; while true, mouse moves are ignored so the handles are not
     * rebuilt in the middle of a drag.
     */
    private boolean dragging;

    /**
     * Add resize capabilities between columns of the RP layout.
     */
    public RpeColumnLayoutResizer(@NotNull RpeContentModel model, @NotNull SharedRichTextArea area, @NotNull UiContext context) {
        this.model = model;
        this.area = area;
        this.context = context;

        popupPanel = context.create().composite().popupPanel();

        flowPanel = context.create().composite().flowPanel();

        // The popup itself is tiny and shown at 0,0; each drag panel places itself through its own
        // horizontal and vertical corrections.
        popupPanel.setStyleProperty("width", "1px");
        popupPanel.setStyleProperty("height", "1px");
        popupPanel.setContent(flowPanel);
    }

    private void handleLeftChange(final int sizeDiffInPx) {
        // A fresh Handler is built inside the event context, so the columns and row width come
        // from the current layout through lastReference.
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<RpeEventContext>() {

            @Override
            public void run(@NotNull RpeEventContext context) {
                new Handler(context).handleLeftChangeImpl(sizeDiffInPx);
            }
        });
    }

    private void handleRightChange(final int sizeDiffInPx) {
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<RpeEventContext>() {

            @Override
            public void run(@NotNull RpeEventContext context) {
                new Handler(context).handleRightChangeImpl(sizeDiffInPx);
            }
        });
    }

    private void addDragListeners(@NotNull final SharedDragPanel<SharedDragPanel.HorizontalRange> dragPanel) {
        dragPanel.addDragBeginListener(new Runnable() {

            @Override
            public void run() {
                dragging = true;
                dragPanel.addStyleDependentName("dragging");
            }
        });
        dragPanel.addDragEndListener(new Runnable() {

            @Override
            public void run() {
                dragging = false;
                dragPanel.removeStyleDependentName("dragging");
            }
        });
    }

    public void onScroll() {
        popupPanel.hide();
        lastReference = null;
    }

    public void handleMouseMove(@NotNull RichPageEditEvent event) {
        HtmlNode target = event.getTarget();

        if (target == null || dragging) {
            return;
        }

        RpeColumnLayout layout = event.getEventContext().getLayout();
        RpeColumnLayoutColumn.Reference reference = layout.getColumnReference(target);
        // The equals check stops handles from being rebuilt on every move while the pointer stays
        // over the same column.
        if (reference != null && !reference.equals(lastReference)) {
            lastReference = reference;
            new Handler(event.getEventContext()).handleMouseMove();
        }
    }

    /**
     * Snapshot, taken at construction, of the columns around lastReference, the editor frame
     * position and the row width in pixels.
     */
    private class Handler {
        @NotNull
        private final RpeEventContext eventContext;

        /**
         * Null for a row's first column, in which case no left handle is created.
         */
        private final RpeColumnLayoutColumn previousColumn;

        @NotNull
        private final RpeColumnLayoutColumn currentColumn;

        @Nullable
        private final RpeColumnLayoutColumn nextColumn;

        @NotNull
        private final JSUtil.Point areaPosition;

        private final int rowWidthInPixels;

        public Handler(@NotNull RpeEventContext eventContext) {
            this.eventContext = eventContext;

            RpeColumnLayout layout = eventContext.getLayout();
            currentColumn = lastReference.get(layout);
            previousColumn = lastReference.getPrevious(layout);
            nextColumn = lastReference.getNext(layout);

            // The frame position is added to column positions so the handles line up with the
            // columns inside the editor frame.
            areaPosition = JSUtil.getElementPosition(((ClientRichTextArea) area).getFrameElement(), true);
            // The row width is measured from the row separator's pixel width.
            rowWidthInPixels = getOffsetWidth(currentColumn.row.separator);
        }

        private int getOffsetWidth(@NotNull HtmlElement element) {
            return ((ClientHtmlElement) element).getOffsetWidth();
        }

        public void handleMouseMove() {
            // Old handles are cleared before new ones are added.
            flowPanel.removeAll();

            createLeftDragPanel();

            createRightDragPanel();

            popupPanel.show();
            popupPanel.setPosition(0, 0);
        }

        private void createLeftDragPanel() {
            if (previousColumn != null) {
                SharedDragPanel<SharedDragPanel.HorizontalRange> dragPanel = createDragPanel().addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int sizeDiffInPx) {
                        handleLeftChange(sizeDiffInPx);
                    }
                });

                allignDragPanel(dragPanel, previousColumn, currentColumn);
            }
        }

        private void createRightDragPanel() {
            if (nextColumn != null) {
                SharedDragPanel<SharedDragPanel.HorizontalRange> dragPanel = createDragPanel().addValueChangeListener(new SharedDragPanel.ValueChangeListener() {

                    @Override
                    public void valueChanged(int sizeDiffInPx) {
                        handleRightChange(sizeDiffInPx);
                    }
                });

                allignDragPanel(dragPanel, currentColumn, nextColumn);
            }
        }

        @NotNull
        private SharedDragPanel<SharedDragPanel.HorizontalRange> createDragPanel() {
            SharedDragPanel<SharedDragPanel.HorizontalRange> dragPanel = context.create().composite().horizontalDragPanel()
                    .setStylePrimaryName("cydevia-rp-column-drag-panel");

            addDragListeners(dragPanel);

            flowPanel.add(dragPanel);

            return dragPanel;
        }

        private void allignDragPanel(@NotNull SharedDragPanel<SharedDragPanel.HorizontalRange> dragPanel, @NotNull RpeColumnLayoutColumn leftColumn,
                RpeColumnLayoutColumn rightColumn) {
            Element leftElement = ((ClientHtmlElement) leftColumn.getColumnElement()).getElement();
            Element rightElement = ((ClientHtmlElement) rightColumn.getColumnElement()).getElement();

            JSUtil.Point leftElementPosition = JSUtil.getElementPosition(leftElement, true);

            // The handle sits 5px left of the left column's right edge; a frame at x=10 and a
            // column at x=20 that is 300px wide give 325.
            dragPanel.setHorizontalCorrection(areaPosition.x + leftElementPosition.x + leftElement.getOffsetWidth() - 5);
            dragPanel.setVerticalCorrection(areaPosition.y + leftElementPosition.y);
            // The handle is as tall as the taller of the two columns.
            dragPanel.setHeight(Math.max(leftElement.getOffsetHeight(), rightElement.getOffsetHeight()));

            // each column keeps at least about 5.5% of the row width
            int minimalWidth = (int) (rowWidthInPixels * 5.5 / 100) + 3;

            SharedDragPanel.HorizontalRange range = new SharedDragPanel.HorizontalRange();
            // Example: an 800px row gives minimalWidth 44+3=47, so a 300px left column may shrink
            // by at most 253px; Math.max keeps the range at 0 for narrow columns.
            range.left = Math.max(0, leftElement.getOffsetWidth() - minimalWidth);
            range.right = Math.max(0, rightElement.getOffsetWidth() - minimalWidth);
            dragPanel.setRange(range);
        }

        public void handleLeftChangeImpl(int sizeDiffInPx) {
            // The left handle sits between the previous and current columns, so its change is
            // applied to the previous column; the right handle's change goes to the current
            // column.
            handleChange(sizeDiffInPx, previousColumn);
        }

        public void handleRightChangeImpl(int sizeDiffInPx) {
            handleChange(sizeDiffInPx, currentColumn);
        }

        private void handleChange(int sizeDiffInPx, @NotNull RpeColumnLayoutColumn column) {
            // Example: a 40px drag in an 800px row is a 5.0 percent change.
            double diffInPercent = sizeDiffInPx * 100d / rowWidthInPixels;
            model.getRpeModel().getCommandStack().registerCommand(new ChangeColumnWidthCommand(eventContext, column.getReference(), diffInPercent));
            // The handles are rebuilt so their positions and ranges follow the new column widths.
            handleMouseMove();
        }
    }
}
