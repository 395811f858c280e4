package com.cydevia.alm.client.widget.composite.resizer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.impl.InternalHtmlElement;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.resizer.Point;
import com.cydevia.alm.shared.widget.composite.resizer.ResizeRanges;
import com.cydevia.alm.shared.widget.composite.resizer.SharedResizeGrid;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the four drag handles along the edges of the element being resized, in a popup over the
 * page.
 */
public class ClientResizerGrid extends SharedResizeGrid {

    @NotNull
    private final PopupPanel popup = new PopupPanel(false, false);

    public ClientResizerGrid(@NotNull UiContext context) {
        super(context);
        popup.setStyleName("cydevia-ResizerGrid");
        popup.setWidget(((ClientWidget<?>) draggersContainer).getGwtWidget());
    }

    @Override
    public void startResizing(@NotNull HtmlElement elementToResize, @NotNull ResizeRanges ranges) {
        this.elementToResize = (InternalHtmlElement) elementToResize;
        leftDrag.setRange(ranges.horizontalLeft);
        rightDrag.setRange(ranges.horizontalRight);
        topDrag.setRange(ranges.verticalUp);
        bottomDrag.setRange(ranges.verticalDown);
        setupGridTooltip();

        // Page position of the element's top left corner; every handle below is placed from it.
        Point reference = getReferencePoint(elementToResize, area, offsetPoint);
        int width = this.elementToResize.getOffsetWidth();
        int height = this.elementToResize.getOffsetHeight();
        // Each handle is DRAGGER_WIDTH thick and moved back by DRAGGER_POSITION_CORRECTION so it
        // straddles its edge. The left and right handles span the element's height, and the top
        // and bottom handles span its width. For example, with reference.x 100 and width 50, the
        // right handle starts at 150 minus the correction.
        place(leftDrag, reference.x - DRAGGER_POSITION_CORRECTION, reference.y, DRAGGER_WIDTH, height);
        place(rightDrag, reference.x + width - DRAGGER_POSITION_CORRECTION, reference.y, DRAGGER_WIDTH, height);
        place(topDrag, reference.x, reference.y - DRAGGER_POSITION_CORRECTION, width, DRAGGER_WIDTH);
        place(bottomDrag, reference.x, reference.y + height - DRAGGER_POSITION_CORRECTION, width, DRAGGER_WIDTH);
        // The popup sits at the page origin, so the left and top given to the handles in place()
        // act as page coordinates.
        popup.setPopupPosition(0, 0);
        popup.show();
    }

    private static void place(@NotNull SharedWidget<?> dragger, int left, int top, int width, int height) {
        Widget widget = ((ClientWidget<?>) dragger).getGwtWidget();
        // Absolute positioning is needed for the left and top values below to take effect.
        widget.getElement().getStyle().setProperty("position", "absolute");
        widget.getElement().getStyle().setProperty("left", left + "px");
        widget.getElement().getStyle().setProperty("top", top + "px");
        widget.getElement().getStyle().setProperty("width", width + "px");
        widget.getElement().getStyle().setProperty("height", height + "px");
    }

    @Override
    public void stopResizing() {
        // The shared state is cleared first, then the handles are hidden.
        super.stopResizing();
        popup.hide();
    }

    /**
     * Top left corner of the element on the page: its place in the text area's frame plus the
     * frame's place on the page, moved by the offset.
     */
    @NotNull
    @Override
    protected Point getReferencePoint(@NotNull HtmlElement htmlElement, @Nullable SharedRichTextArea textArea, @Nullable Point elementOffset) {
        Element element = ((ClientHtmlElement) htmlElement).getElement();
        // The scrolling of the element's own document is taken off. This gives its place in the
        // visible part of that document, to which the frame's page position is added below.
        int x = element.getAbsoluteLeft() - element.getOwnerDocument().getScrollLeft();
        int y = element.getAbsoluteTop() - element.getOwnerDocument().getScrollTop();
        // Without a text area the element is taken to be in the page's own document, and no frame
        // position is added.
        if (textArea != null) {
            Widget frame = ((ClientWidget<?>) textArea).getGwtWidget();
            x += frame.getAbsoluteLeft();
            y += frame.getAbsoluteTop();
        }
        if (elementOffset != null) {
            x += elementOffset.x;
            y += elementOffset.y;
        }
        return new Point(x, y);
    }
}
