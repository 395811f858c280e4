/*
 * Provides an absolutely positioned handle that the user drags along one axis. It moves by
 * changing its left or top margin and reports how far it ended up from where it began. A
 * mouse-down lays an invisible full-page glass div over the document, captures the mouse, records
 * the grab point and clamp limits, and fires the begin listeners. Mouse-moves then shift the
 * margin within those limits. A mouse-up removes the glass, releases capture and fires the value
 * listeners with the pixel distance, then the end listeners.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style.Cursor;
import com.google.gwt.dom.client.Style.Position;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.html.ClientHtmlNodeFactory;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel.HorizontalRange;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel.Range;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel.ValueChangeListener;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel.VerticalRange;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DragPanel extends Widget {

    /**
     * Each constant bundles the axis-specific reads so the event code is the same for both
     * directions: HORIZONTAL uses left, client X, the x of JSUtil's element position and a
     * column-resize cursor, while VERTICAL uses top, client Y, y and a row-resize cursor.
     */
    public static enum DragDirection {
        HORIZONTAL {

            @Override
            public int getAbsolutePosition(@NotNull Element element) {
                return element.getAbsoluteLeft();
            }

            @Override
            public int getEventPosition(@NotNull Event event) {
                return event.getClientX();
            }

            @Override
            public int getElementOffset(@NotNull Element element) {
                return JSUtil.getElementPosition(element, true).x;
            }

            @Override
            public void setCursor(boolean enabled, @NotNull Element element) {
                if (enabled) {
                    element.getStyle().setCursor(Cursor.COL_RESIZE);
                } else {
                    element.getStyle().setCursor(Cursor.DEFAULT);
                }
            }

        },
        VERTICAL {

            @Override
            int getAbsolutePosition(@NotNull Element element) {
                return element.getAbsoluteTop();
            }

            @Override
            int getEventPosition(@NotNull Event event) {
                return event.getClientY();
            }

            @Override
            public int getElementOffset(@NotNull Element element) {
                return JSUtil.getElementPosition(element, true).y;
            }

            @Override
            public void setCursor(boolean enabled, @NotNull Element element) {
                if (enabled) {
                    element.getStyle().setCursor(Cursor.ROW_RESIZE);
                } else {
                    element.getStyle().setCursor(Cursor.DEFAULT);
                }
            }

        };

        abstract int getAbsolutePosition(@NotNull Element element);

        abstract int getEventPosition(@NotNull Event event);

        abstract int getElementOffset(@NotNull Element element);

        /**
         * Shows the resize cursor when enabled and the default cursor otherwise, so a disabled
         * handle no longer looks draggable.
         */
        abstract void setCursor(boolean enabled, @NotNull Element element);

    }

    /**
     * Set on mouse-down and cleared on every mouse-up; while it is false, mouse-move does nothing
     * and mouse-up fires no listeners.
     */
    private boolean mouseDown;
    /**
     * Distance from the handle's leading edge to the pointer at mouse-down, so the grab point
     * stays under the pointer instead of the edge jumping to it.
     */
    private int offset;

    /**
     * A glass element that is placed over the screen while the drag handle is being dragged.
     */
    Element glassElem;
    @NotNull private DragDirection dragDirection;
    private int correction;
    @Nullable private Range range;
    /**
     * Clamp limits copied from the range at each mouse-down; -1 means that side is unbounded.
     */
    private int maxPositive;
    private int maxNegative;
    /**
     * Filled on the first mouse-down only and kept afterwards, so every later drag and every
     * reported difference is measured from the handle's original position, not from where the
     * previous drag left it.
     */
    private Integer startElementOffset;
    @NotNull private StrictList<ValueChangeListener> valueChangeListeners = new StrictListImpl<ValueChangeListener>();
    @NotNull private StrictList<Runnable> dragBeginListeners = new StrictListImpl<Runnable>();
    @NotNull private StrictList<Runnable> dragEndListeners = new StrictListImpl<Runnable>();

    private boolean enabled;
    /**
     * Read once, on the first mouse-down; each move sets the margin to this base plus the clamped
     * displacement, so a correction set before the first drag stays as the base.
     */
    private Double startMarginLeft;
    private Double startMarginTop;

    public DragPanel(@NotNull DragDirection dragDirection) {

        this.dragDirection = dragDirection;
        this.enabled = true;

        setElement(Document.get().createDivElement());

        sinkEvents(Event.ONMOUSEDOWN | Event.ONMOUSEUP | Event.ONMOUSEMOVE | Event.ONDBLCLICK);

        createGlassElem();

        // Absolute positioning takes the handle out of normal flow, so changing its margin moves
        // only the handle.
        getElement().getStyle().setPosition(Position.ABSOLUTE);

        setupStyle();
    }

    private void setupStyle() {
        dragDirection.setCursor(enabled, getElement());
    }

    @Override
    public void onBrowserEvent(Event event) {

        if (!enabled) {
            return;
        }

        switch (event.getTypeInt()) {
        case Event.ONMOUSEDOWN:
            mouseDown = true;

            // The glass is sized to the larger of the viewport and the scrollable document so it
            // lies over the whole page even when scrolled.
            int width = Math.max(Window.getClientWidth(), Document.get().getScrollWidth());
            int height = Math.max(Window.getClientHeight(), Document.get().getScrollHeight());

            glassElem.getStyle().setHeight(height, Unit.PX);
            glassElem.getStyle().setWidth(width, Unit.PX);

            Document.get().getBody().appendChild(glassElem);

            offset = dragDirection.getEventPosition(event) - dragDirection.getAbsolutePosition(getElement());

            // Capture routes later move and up events to this handle even after the pointer leaves
            // it.
            Event.setCapture(getElement());

            maxPositive = -1;
            maxNegative = -1;

            if (startElementOffset == null) {
                startElementOffset = dragDirection.getElementOffset(getElement());
            }

            ClientHtmlElement clientElement = (ClientHtmlElement) new ClientHtmlNodeFactory().createFor(getElement());

            if (startMarginLeft == null) {
                startMarginLeft = clientElement.getStyle().getMarginLeft().getLength();
            }

            if (startMarginTop == null) {
                startMarginTop = clientElement.getStyle().getMarginTop().getLength();
            }

            // Limits follow the range's class, not the drag direction: a HorizontalRange gives
            // left as the negative and right as the positive limit, and a VerticalRange gives up
            // and down.
            if (range != null) {
                if (range instanceof HorizontalRange) {
                    HorizontalRange hr = (HorizontalRange) range;
                    maxNegative = hr.left;
                    maxPositive = hr.right;
                } else if (range instanceof VerticalRange) {
                    VerticalRange vr = (VerticalRange) range;
                    maxNegative = vr.up;
                    maxPositive = vr.down;
                }
            }

            GWT.log("offset: " + offset);

            // Cancelling the default keeps the browser from starting a text selection or native
            // drag.
            event.preventDefault();

            fireDragListeners(dragBeginListeners);

            break;
        case Event.ONMOUSEMOVE:
            if (mouseDown) {

                int newDraggerPos = getNewDraggerPosition(event);

                switch (dragDirection) {
                case HORIZONTAL:
                    getElement().getStyle().setMarginLeft(startMarginLeft + newDraggerPos, Unit.PX);
                    break;
                case VERTICAL:
                    getElement().getStyle().setMarginTop(startMarginTop + newDraggerPos, Unit.PX);
                    break;
                default:
                    throw new IllegalArgumentException("unknown direction: " + dragDirection);
                }
                event.preventDefault();
            }
            break;
        case Event.ONMOUSEUP:
            if (mouseDown) {
                glassElem.removeFromParent();

                Event.releaseCapture(getElement());

                event.preventDefault();

                // Reports net movement from the original position; for example, a starting offset
                // of 100 and an ending offset of 130 gives 30, and ending at 90 gives -10.
                int diffSize = dragDirection.getElementOffset(getElement()) - startElementOffset;

                GWT.log("diffSize: " + diffSize);

                fireValueChangeListeners(diffSize);

                fireDragListeners(dragEndListeners);
            }
            mouseDown = false;
            break;
        default:
            break;
        }
    }

    /**
     * Converts the pointer to a displacement from the original position, then clamps it. Example
     * with correction 0: startElementOffset 100, grab offset 5 and pointer at 130 give 25, cut to
     * 20 if maxPositive is 20; pointer at 80 gives -25, cut to -10 if maxNegative is 10.
     */
    private int getNewDraggerPosition(Event event) {
        int current = dragDirection.getEventPosition(event) - offset - correction - startElementOffset;
        if (current >= 0) {
            if (maxPositive != -1) {
                current = Math.min(maxPositive, current);
            }
        } else {
            if (maxNegative != -1) {
                current = -Math.min(maxNegative, -current);
            }
        }
        return current;
    }

    /*
     * Create the transparent glass element that covers the page while dragging.
     */
    private void createGlassElem() {
        if (glassElem == null) {
            glassElem = Document.get().createDivElement();
            glassElem.getStyle().setPosition(Position.ABSOLUTE);
            glassElem.getStyle().setTop(0, Unit.PX);
            glassElem.getStyle().setLeft(0, Unit.PX);
            glassElem.getStyle().setMargin(0, Unit.PX);
            glassElem.getStyle().setPadding(0, Unit.PX);
            glassElem.getStyle().setBorderWidth(0, Unit.PX);
            glassElem.getStyle().setProperty("background", "white");
            glassElem.getStyle().setOpacity(0.0);
        }
    }

    /**
     * Sets margin-left directly; before the first drag this becomes the base margin that drags add
     * to.
     */
    public void setHorizontalCorrection(int horizontalCorrectionPx) {
        getElement().getStyle().setMarginLeft(horizontalCorrectionPx, Unit.PX);
    }

    public void setVerticalCorrection(int verticalCorrectionPx) {
        getElement().getStyle().setMarginTop(verticalCorrectionPx, Unit.PX);
    }

    /**
     * Only a VerticalRange or HorizontalRange is accepted, and anything else throws
     * IllegalArgumentException. The limits take effect at the next mouse-down, where they are
     * copied.
     */
    public void setRange(@NotNull Range range) {

        if (!(range instanceof VerticalRange) && !(range instanceof HorizontalRange)) {
            throw new IllegalArgumentException("unknow type of range: " + range.getClass().toString());
        }

        this.range = range;

    }

    /**
     * While disabled, onBrowserEvent ignores every event and the cursor returns to default.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setupStyle();
    }

    public void addValueChangeListener(@NotNull ValueChangeListener listener) {
        valueChangeListeners.add(listener);
    }

    public void addDragBeginListener(@NotNull Runnable listener) {
        dragBeginListeners.add(listener);
    }

    public void addDragEndListener(@NotNull Runnable listener) {
        dragEndListeners.add(listener);
    }

    /**
     * Passes the pixel difference to each value listener; this runs before the drag-end listeners.
     */
    private void fireValueChangeListeners(int sizeDiffInPx) {
        for (ValueChangeListener listener : valueChangeListeners) {
            listener.valueChanged(sizeDiffInPx);
        }
    }

    private void fireDragListeners(@NotNull StrictList<Runnable> listeners) {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
