// Stand-in for the gwteyecandy GWT widget library (com.google.code.gwteyecandy), which no registry serves.
package com.google.code.gwteyecandy;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Popup shown while the mouse is over the widget it is attached to, placed at the cursor or
 * beside the widget.
 */
public class Tooltip extends PopupPanel {

    /**
     * Where the tooltip appears: at the cursor, or on a side of the widget with an alignment along
     * that side.
     */
    public enum TooltipPosition {
        CURSOR,
        BELOW_LEFT,
        BELOW_CENTER,
        BELOW_RIGHT,
        ABOVE_LEFT,
        ABOVE_CENTER,
        ABOVE_RIGHT,
        LEFT_TOP,
        LEFT_MIDDLE,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_MIDDLE,
        RIGHT_BOTTOM
    }

    private static final int CURSOR_OFFSET = 12;

    private TooltipPosition position = TooltipPosition.CURSOR;
    private Widget target;

    public Tooltip() {
        super(true);
        setStyleName("gwt-Tooltip");
    }

    public void setText(String text) {
        HTML html = new HTML();
        html.setText(text);
        setWidget(html);
    }

    public void setHtml(SafeHtml html) {
        setWidget(new HTML(html));
    }

    /**
     * Null removes the content.
     */
    public void setContent(IsWidget content) {
        setWidget(content);
    }

    public void setPosition(TooltipPosition position) {
        this.position = position;
    }

    /**
     * Shows the tooltip while the mouse is over the target and hides it when the mouse leaves.
     */
    public void attachTo(final Widget target) {
        this.target = target;
        target.addDomHandler(event -> showFor(event.getNativeEvent()), MouseOverEvent.getType());
        target.addDomHandler(event -> {
            if (position == TooltipPosition.CURSOR && isShowing()) {
                placeAtCursor(event.getNativeEvent());
            }
        }, MouseMoveEvent.getType());
        target.addDomHandler(event -> hide(), MouseOutEvent.getType());
    }

    private void showFor(final NativeEvent event) {
        setPopupPositionAndShow((offsetWidth, offsetHeight) -> {
            if (position == TooltipPosition.CURSOR || target == null) {
                placeAtCursor(event);
            } else {
                place(offsetWidth, offsetHeight);
            }
        });
    }

    private void placeAtCursor(NativeEvent event) {
        setPopupPosition(event.getClientX() + CURSOR_OFFSET, event.getClientY() + CURSOR_OFFSET);
    }

    private void place(int width, int height) {
        int left = target.getAbsoluteLeft();
        int top = target.getAbsoluteTop();
        int targetWidth = target.getOffsetWidth();
        int targetHeight = target.getOffsetHeight();
        String name = position.name();
        int x;
        int y;
        if (name.startsWith("BELOW") || name.startsWith("ABOVE")) {
            y = name.startsWith("BELOW") ? top + targetHeight : top - height;
            x = name.endsWith("LEFT") ? left : name.endsWith("RIGHT") ? left + targetWidth - width : left + (targetWidth - width) / 2;
        } else {
            x = name.startsWith("LEFT") ? left - width : left + targetWidth;
            y = name.endsWith("TOP") ? top : name.endsWith("BOTTOM") ? top + targetHeight - height : top + (targetHeight - height) / 2;
        }
        setPopupPosition(Math.max(0, x), Math.max(0, y));
    }
}
