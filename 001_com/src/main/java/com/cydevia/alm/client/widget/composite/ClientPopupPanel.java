/*
 * Wraps a GWT PopupPanel, which starts with auto-hide on, behind the shared popup interface and
 * works out where it appears on screen. Positions are computed inside GWT position callbacks,
 * which run while the popup is already laid out but not yet visible, so its offset width and
 * height can be measured. Three pieces of state feed every placement: the anchor element stored by
 * showRelativeTo or showUnder, an optional rich text frame set by setOffsetArea, whose page
 * position is added to the anchor's, and a pixel offset set by setOffsetPoint. Call setOffsetArea
 * and setOffsetPoint before showing, because the callbacks read them at that point.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.html.ClientHtmlElement;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.input.ClientRichTextArea;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.util.JSUtil.Point;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientPopupPanel extends AbstractClientWidget<SharedPopupPanel> implements SharedPopupPanel,
        ClientWidget<SharedPopupPanel> {
    private final PopupPanel widget = new PopupPanel(true);
    private Element areaElement;
    private int offsetPointX;
    private int offsetPointY;
    private Element showRelativeToElement;
    private String parentScrollPaneId;

    @Override
    @NotNull
    public SharedPopupPanel setAutoHide(boolean autoHide) {
        // History-event hiding is switched together with auto-hide, so one flag controls both ways
        // the popup can close itself.
        widget.setAutoHideEnabled(autoHide);
        widget.setAutoHideOnHistoryEventsEnabled(autoHide);
        return this;
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    public boolean isShown() {
        return widget.isShowing();
    }

    /**
     * Walks from the given element up through its ancestors and returns the first computed z-index
     * that is not an empty string, or null once the walk passes the root.
     */
    @Nullable
    public static String getZIndex(@NotNull Element widget) {
        Element current = widget;
        String result;
        while (current != null) {
            result = getZIndexImpl(current);
            if (!JSSharedUtil.isEmptyString(result)) {
                return result;
            }
            current = current.getParentElement();
        }
        return null;
    }

    /**
     * Reads the computed z-index through the legacy currentStyle object where it exists, and
     * otherwise through getComputedStyle; returns null if neither is available.
     */
    @Nullable
    private static native String getZIndexImpl(@NotNull Element widget)/*-{
		var result = null;
		if (widget.currentStyle) { // IE
			result = widget.currentStyle["zIndex"];
		} else if ($doc.defaultView && document.defaultView.getComputedStyle) {
			result = $doc.defaultView.getComputedStyle(widget, null)
					.getPropertyValue("z-index");
		}
		return result;
	}-*/;

    @Override
    public void showRelativeTo(@NotNull final SharedWidget<?> selectedColumn) {
        Widget column = getGwtWidget(selectedColumn);
        // Fallback z-index, used when the lookup returns null or a value Integer.parseInt rejects,
        // such as "auto"; the empty catch keeps this default.
        int value = 10;
        String index = getZIndex(column.getElement());
        try {
            // Puts the popup 100 above the column's effective z-index, e.g. a computed "5" gives
            // 105.
            value = Integer.parseInt(index) + 100;
        } catch (Exception e) {
        }
        widget.getElement().getStyle().setZIndex(value);
        widget.showRelativeTo(column);
    }

    @Override
    public void setOffsetArea(@NotNull SharedRichTextArea area) {
        // Only a client rich text area exposes a frame element; any other area leaves the previous
        // areaElement unchanged.
        if (area instanceof ClientRichTextArea) {
            areaElement = ((ClientRichTextArea) area).getFrameElement();
        }
    }

    @Override
    public void setOffsetPoint(int offsetX, int offsetY) {
        this.offsetPointX = offsetX;
        this.offsetPointY = offsetY;
    }

    @Override
    public void showRelativeTo(@NotNull HtmlElement sharedElement) {
        if (sharedElement instanceof ClientHtmlElement) {
            ClientHtmlElement handle = (ClientHtmlElement) sharedElement;
            // Stored so that alignToElement and later repositioning calls measure against the same
            // anchor.
            this.showRelativeToElement = handle.getElement();
            this.widget.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
                @Override
                public void setPosition(int offsetWidth, int offsetHeight) {
                    alignToElement();
                }
            });
        }
    }

    @Override
    public void showUnder(@NotNull HtmlElement sharedElement) {
        if (sharedElement instanceof ClientHtmlElement) {
            ClientHtmlElement handle = (ClientHtmlElement) sharedElement;
            // Same anchor field as showRelativeTo, but placement goes through updatePositionUnder,
            // which centres the popup below the anchor.
            this.showRelativeToElement = handle.getElement();
            this.widget.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
                @Override
                public void setPosition(int offsetWidth, int offsetHeight) {
                    updatePositionUnder();
                }
            });
        }
    }

    @Override
    public void updatePositionUnder() {
        Element popupElement = this.widget.getElement();
        // All three elements are required; without an offset area from setOffsetArea no position
        // is set, and the popup stays wherever GWT last placed it.
        if (popupElement != null && this.showRelativeToElement != null && this.areaElement != null) {
            PositionUnderUpdater positionUpdater = new PositionUnderUpdater(popupElement);
            positionUpdater.update();
        }
    }

    /**
     * Takes page positions of the frame and anchor once, at construction, then derives a left and
     * top that keep the popup centred under the anchor and inside the frame, the window and an
     * optional scroll pane.
     */
    private class PositionUnderUpdater {
        @NotNull
        private final Element popupElement;
        @NotNull
        private final Point framePosition;
        @NotNull
        private final Point elementPosition;
        /**
         * Null unless a non-blank scroll pane id is set and an element with that id exists in the
         * document.
         */
        private final Element scrollPaneElement;

        public PositionUnderUpdater(@NotNull Element popupElement) {
            this.popupElement = popupElement;
            framePosition = JSUtil.getElementPosition(areaElement, true);
            elementPosition = JSUtil.getElementPosition(showRelativeToElement, true);
            if (!StringUtils.isEmptyTrimmed(parentScrollPaneId)) {
                scrollPaneElement = Document.get().getElementById(parentScrollPaneId);
            } else {
                scrollPaneElement = null;
            }
        }

        public void update() {
            widget.setPopupPosition(calculateLeft(), calculateTop());
        }

        private int calculateLeft() {
            int popupWidth = popupElement.getOffsetWidth();
            // Centres the popup on the anchor. Example: frame x 100, anchor x 50, anchor width 40,
            // popup width 60, offset 0 gives 100 + 50 + 20 - 30 = 140.
            int left = framePosition.x + elementPosition.x + showRelativeToElement.getOffsetWidth() / 2 - popupWidth / 2
                    + offsetPointX;
            // Keeps the right edge inside the frame: with a 300 px frame the limit is 300 + 100 -
            // 60 = 340, so 140 stays; the next line stops it leaving the frame's left edge.
            left = Math.min(left, areaElement.getOffsetWidth() + framePosition.x - popupWidth);
            left = Math.max(left, framePosition.x);

            // Clamps to the scroll pane's visible width, left edge first, then right edge.
            if (scrollPaneElement != null) {
                int scrollPaneAbsoluteLeft = scrollPaneElement.getAbsoluteLeft();
                left = Math.max(left, scrollPaneAbsoluteLeft);
                left = Math.min(left, scrollPaneAbsoluteLeft + scrollPaneElement.getOffsetWidth() - popupWidth);
            }

            // The frame bounds are applied again last, so when they conflict with the scroll pane
            // bounds the frame bounds win.
            left = Math.min(left, areaElement.getOffsetWidth() + framePosition.x - popupWidth);
            left = Math.max(left, framePosition.x);

            return left;

        }

        private int calculateTop() {
            // Starts just below the anchor's bottom edge, shifted by the vertical offset.
            int top = framePosition.y + elementPosition.y + showRelativeToElement.getOffsetHeight() + offsetPointY;
            int popupHeight = popupElement.getOffsetHeight();
            // Lifts the popup so its bottom stays inside the window, but never above the anchor's
            // top edge.
            top = Math.min(top, Window.getClientHeight() - popupHeight);
            top = Math.max(top, elementPosition.y + framePosition.y);

            if (scrollPaneElement != null) {
                int scrollPaneAbsoluteTop = scrollPaneElement.getAbsoluteTop();
                top = Math.max(top, scrollPaneAbsoluteTop);
                top = Math.min(top, scrollPaneAbsoluteTop + scrollPaneElement.getOffsetHeight() - popupHeight);

                // Page position of the anchor's bottom edge; if that is at or above the scroll
                // pane's top, the anchor has scrolled out of view and the popup is hidden with
                // display none, otherwise any earlier hiding is undone.
                int objPosTemp = framePosition.y + elementPosition.y + showRelativeToElement.getOffsetHeight();
                if (objPosTemp <= scrollPaneAbsoluteTop) {
                    popupElement.getStyle().setDisplay(Style.Display.NONE);
                } else {
                    popupElement.getStyle().clearDisplay();
                }
            }

            // Window and anchor bounds are applied last, so they win over the scroll pane clamps.
            top = Math.min(top, Window.getClientHeight() - popupHeight);
            top = Math.max(top, elementPosition.y + framePosition.y);

            return top;
        }
    }

    @Override
    public void setParentScrollPaneId(@Nullable String parentScrollPaneId) {
        this.parentScrollPaneId = parentScrollPaneId;
    }

    @Override
    public void setPositionAndShow(@NotNull final SharedPopupPanel.PositionCallback callback) {
        this.widget.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                // Passes GWT's measured width and height straight to the shared callback, which
                // decides the position itself.
                callback.setPosition(offsetWidth, offsetHeight);
            }
        });
    }

    @Override
    public void setPosition(int left, int top) {
        widget.setPopupPosition(left, top);
    }

    @Override
    @NotNull
    public SharedPopupPanel setContent(@Nullable SharedWidget<?> content) {
        // Null content clears the popup.
        this.widget.setWidget(content != null ? getGwtWidget(content) : null);
        return this;
    }

    @Override
    public void show() {
        widget.show();
    }

    @Override
    public void hide() {
        widget.hide();
    }

    @Override
    @NotNull
    public SharedPopupPanel setCloseHandler(@NotNull final SharedEventHandler handler) {
        this.widget.addCloseHandler(new CloseHandler<PopupPanel>() {
            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
                // The shared handler is run through a timer with a 1 ms delay rather than inside
                // the close event, and it receives null instead of the event.
                new CydeviaTimer() {
                    @Override
                    public void run() {
                        handler.handle(null);
                    }
                }.schedule(1);
            }
        });
        return this;
    }

    @Override
    @NotNull
    public SharedPopupPanel addAutoHidePartner(@NotNull SharedWidget<?> partner) {
        // Clicks inside the partner's element do not trigger auto-hide.
        this.widget.addAutoHidePartner(getGwtWidget(partner).getElement());
        return this;
    }

    @NotNull
    public Element getElement() {
        return this.widget.getElement();
    }

    private void alignToElement() {
        // Places the popup at the anchor's bottom-left corner, as computed by
        // computeReferencePosition, then adds the offset point and fixed per-browser pixel
        // adjustments to both coordinates.
        Element popupElement = widget.getElement();
        if (popupElement != null) {
            Point point = computeReferencePosition(popupElement);
            int offsetX = offsetPointX;
            int offsetY = offsetPointY;
            int IEfix = JSUtil.isMSIE ? 1 : 0;
            int FFfixY = 0;
            int FFfixX = 0;
            if (JSUtil.isFF) {
                FFfixY = 3;
                FFfixX = 2;
            }
            // Overrides the Firefox vertical value only; on Chrome the horizontal value stays 0.
            if (JSUtil.isChrome) {
                FFfixY = 1;
            }

            if (CydeviaGWTUtil.isIE()) {
                FFfixX = -1;
            }

            setPosition(point.x + IEfix + offsetX + FFfixX, point.y + IEfix + offsetY + FFfixY);
        }
    }

    @NotNull
    private Point computeReferencePosition(@NotNull Element popupElement) {
        // The anchor's position is relative to its own document, so when it sits inside the rich
        // text frame the frame's page position is added to it.
        Point globalPoint = JSUtil.getElementPosition(showRelativeToElement, true);
        Point result = new Point();
        if (areaElement != null) {
            Point areaPoint = JSUtil.getElementPosition(areaElement, true);
            globalPoint.x += areaPoint.x;
            globalPoint.y += areaPoint.y;
        }
        result.x = computeReferencePositionX(popupElement.getOffsetWidth(), globalPoint.x);
        result.y = computeReferencePositionY(popupElement.getOffsetHeight(), globalPoint.y,
                showRelativeToElement.getOffsetHeight());
        return result;
    }

    /**
     * Keeps the popup left-aligned with the anchor unless it would cross the body's right edge;
     * then it is pulled back so that, once alignToElement adds offsetPointX again, it ends at
     * bodyWidth - popupWidth - 1 - offsetPointX. Body width 0 disables the check, and the result
     * is never negative.
     */
    private int computeReferencePositionX(int popupWidth, int elementPositionX) {
        BodyElement body = Document.get().getBody();
        int bodyWidth = body.getOffsetWidth();
        int x = elementPositionX;
        if ((x + popupWidth) > bodyWidth && bodyWidth > 0) {
            x = bodyWidth - popupWidth - 1 - (2 * offsetPointX);
        }
        x = Math.max(x, 0);
        return x;
    }

    /**
     * Places the popup 1 px above the anchor's bottom edge, or flips it above the anchor when it
     * would cross the body's bottom. Example: anchor top 500, height 20, popup 100, body 550,
     * offset 5: 520 + 100 > 550, so y = 520 - 100 + 1 - 20 - 10 = 391, and alignToElement then
     * adds 5. A body height of 0 skips the flip.
     */
    private int computeReferencePositionY(int popuHeight, int elementPositionY, int elementHeight) {
        BodyElement body = Document.get().getBody();
        int bodyHeight = body.getOffsetHeight();
        int y = elementPositionY + elementHeight;
        if ((y + popuHeight) > bodyHeight && bodyHeight > 0) {
            y = y - popuHeight + 1 - elementHeight - (2 * offsetPointY);
        } else {
            y--;
        }
        y = Math.max(y, 0);
        return y;
    }

    @Override
    public void showRelativeToMouse(@NotNull final SharedEvent event) {
        // A fixed z-index here, unlike showRelativeTo, which derives one from the anchor's
        // z-index.
        this.widget.getElement().getStyle().setZIndex(10000);
        this.widget.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                // The shared event must be a ClientEvent, or the cast throws inside the position
                // callback.
                ClientEvent clientEvent = (ClientEvent) event;
                Point framePosition = JSUtil.getElementPosition(areaElement, true);
                // The mouse's client coordinates are relative to the frame's document, so the
                // frame's page position is added; an elementHeight of 0 below treats the pointer
                // as an anchor with no height.
                int xPosition = clientEvent.getNativeEvent().getClientX() + framePosition.x + offsetPointX;
                int yPosition = clientEvent.getNativeEvent().getClientY() + framePosition.y + offsetPointY;
                Element popupElement = widget.getElement();
                xPosition = computeReferencePositionX(popupElement.getOffsetWidth(), xPosition);
                yPosition = computeReferencePositionY(popupElement.getOffsetHeight(), yPosition, 0);
                widget.setPopupPosition(xPosition, yPosition);
            }
        });
    }

}
