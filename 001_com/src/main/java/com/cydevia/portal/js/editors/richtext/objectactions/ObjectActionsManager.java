/*
 * Shows a small popup of actions for an element clicked inside a rich text area, and keeps it
 * placed next to that element while the editor scrolls. A click walks up from the clicked node
 * through its ancestors and asks each provider for actions. The first element that gets a
 * non-empty list wins, and the matching provider's offset is stored for positioning. While the
 * popup is open, the editor's copy-value-to-model on click is turned off. removeActions closes the
 * popup and turns copying back on. showActions sets objectElement, offset and actionsPopup, and
 * updatePopupPosition reads them.
 */
package com.cydevia.portal.js.editors.richtext.objectactions;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseEvent;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RichTextArea;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ObjectActionsManager {

    private final JSRichTextEditor editor;

    /**
     * Order matters: for each element, the image provider is asked before the table provider.
     */
    private List<IObjectActionsProvider> providers;
    /**
     * Null when no popup is shown; while it is non-null, copying to the model on click stays
     * disabled.
     */
    private PopupPanel actionsPopup;
    private Element objectElement;
    /**
     * Pixels added to both top and left of the popup, taken from the provider whose actions are
     * shown.
     */
    private int offset;

    /**
     * Clicks open the popup and mouse downs close it. Scrolling re-places an open popup using its
     * current rendered size.
     */
    public ObjectActionsManager(final JSRichTextEditor editor, RichTextArea area) {
        this.editor = editor;
        initProviders();
        final EventHandler eventHandler = new EventHandler();
        area.addClickHandler(eventHandler);
        area.addMouseDownHandler(eventHandler);
        editor.addScrollListener(new JSRichTextEditor.ScrollListener() {
            @Override
            public void fireScrollEvent(NativeEvent event) {
                if (actionsPopup != null) {
                    updatePopupPosition(actionsPopup.getOffsetWidth(), actionsPopup.getOffsetHeight());
                }
            }
        });

    }

    private void initProviders() {
        providers = new ArrayList<IObjectActionsProvider>();
        providers.add(new ImageActionsProvider(editor));
        providers.add(new TableActionsProvider(editor));
    }

    private class EventHandler implements ClickHandler, MouseDownHandler {
        @Override
        public void onClick(ClickEvent event) {
            final EventTarget eventTarget = event.getNativeEvent().getEventTarget();
            // The event target may not be a DOM node, so it is checked before the cast.
            if (Node.is(eventTarget)) {
                handleClick(Node.as(eventTarget));
            }
        }

        @Override
        public void onMouseDown(MouseDownEvent event) {
            // A press inside the popup is left alone so the action buttons' own handlers can run.
            if (actionsPopup != null && !isInsideElement((MouseEvent)event, actionsPopup.getElement())) {
                removeActions();
            }
        }

        /**
         * The bounds are inclusive and use client size, which leaves out borders. For example,
         * with a client width of 100, x = 100 still counts as inside.
         */
        private boolean isInsideElement(MouseEvent event, com.google.gwt.dom.client.Element actionsElement) {
            int relativeX = event.getRelativeX(actionsElement);
            int relativeY = event.getRelativeY(actionsElement);
            if (relativeX >= 0 && relativeX <= actionsElement.getClientWidth() && relativeY >= 0 && relativeY <= actionsElement.getClientHeight()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public void handleClick(Node targetNode) {

        // On a read-only editor or model this returns before removeActions, so a popup that is
        // already open stays open.
        if ((editor.getModel() != null && editor.getModel().isReadOnly()) || editor.isReadOnly()) {
            return;
        }

        // Closing first means a click that matches no provider still dismisses the old popup.
        removeActions();

        // Non-element nodes such as text are skipped, but the walk still goes on to their parent,
        // up to the root.
        for (Node node = targetNode; node != null; node = node.getParentElement()) {
            if (Element.is(node)) {
                Element objectElement = Element.as(node);
                // The nearest ancestor wins over provider order. A click in a table cell asks both
                // providers about the cell, then the row, then the table.
                for (IObjectActionsProvider provider : providers) {
                    List<IObjectActionsProvider.IObjectAction> actions = provider.getActions(objectElement);
                    if (actions != null && !actions.isEmpty()) {
                        this.offset = provider.getOffset();
                        showActions(actions, objectElement);
                        return;
                    }
                }
            }
        }
    }

    private void showActions(List<IObjectActionsProvider.IObjectAction> actions, Element objectElement) {
        this.objectElement = objectElement;

        // Auto-hide lets a click outside the popup close it as well.
        actionsPopup = new PopupPanel(true);
        final HorizontalPanel actionsContainer = new HorizontalPanel();
        actionsPopup.add(actionsContainer);
        final com.google.gwt.user.client.Element actionsContainerElement = actionsContainer.getElement();
        Style style = actionsContainerElement.getStyle();

        actionsContainerElement.setAttribute("contentEditable", "false");
        style.setBackgroundColor("white");
        style.setProperty("padding", "0px");
        style.setFontSize(12, Style.Unit.PX);
        style.setProperty("border", "1px solid " + "#e0e0e0");
        style.setProperty("borderRadius", "2px");
        style.setHeight(34, Style.Unit.PX);

        for (int i = 0; i < actions.size(); i++) {
            final IObjectActionsProvider.IObjectAction objectAction = actions.get(i);
            addObjectAction(actionsContainer, objectAction);
            // n actions get n - 1 separators, placed only between neighbours.
            if (i + 1 < actions.size()) {
                addActionSeparator(actionsContainer);
            }
        }

        // The callback receives the popup's measured size before it is shown, so clamping can use
        // the real width and height.
        actionsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                updatePopupPosition(offsetWidth, offsetHeight);
            }
        });

        //disables value copying from iframe to model while the actions are shown
        editor.disableCopyValueToModelOnClick(true);
    }

    /**
     * Places the popup below the element, centred on it. Example: frame x 100, element x 50,
     * element width 200, popup width 80, offset 1, no adjust gives left = 100 + 50 + 100 - 40 + 1
     * = 211. That is then clamped inside the frame's horizontal span.
     */
    private void updatePopupPosition(int popupWidth, int popupHeight) {

        JSUtil.Point framePosition = JSUtil.getElementPosition(editor.getFrameElement(), true);
        JSUtil.Point elementPosition = JSUtil.getElementPosition(objectElement, true);

        Element parent = objectElement.getParentElement();
        Element lastParent = null;

        // Stops at the ancestor just below body. lastParent stays null when the element's parent
        // is body.
        while (parent != null && !"body".equalsIgnoreCase(parent.getTagName())) {
            lastParent = parent;
            parent = parent.getParentElement();
        }

        int workItemAdjust = 0;
        // equals needs the class attribute to be exactly this one class; an element that has more
        // classes gets no 6 px shift.
        if (lastParent != null && "cydevia-Document-workitem".equals(lastParent.getClassName())) {
            workItemAdjust = 6;
        }

        String parentScrollingAreaId = editor.getParentScrollingAreaId();


        int top = framePosition.y + elementPosition.y + objectElement.getOffsetHeight() + offset;

        top = Math.min(top, Window.getClientHeight() - popupHeight);
        // max runs after min, so if the popup is taller than the space below, it is kept at the
        // element's top and may run past the window's bottom.
        top = Math.max(top, elementPosition.y + framePosition.y);

        int left = framePosition.x + elementPosition.x + objectElement.getOffsetWidth() / 2 - popupWidth / 2 + workItemAdjust + offset;
        left = Math.min(left, editor.getFrameElement().getOffsetWidth() + framePosition.x - popupWidth);
        left = Math.max(left, framePosition.x);

        // Inside a scrolling area, the popup is also clamped to that area's box.
        if (parentScrollingAreaId != null && !parentScrollingAreaId.isEmpty()) {

            com.google.gwt.user.client.Element scrollingElement = DOM.getElementById(parentScrollingAreaId);
            int absoluteLeft = scrollingElement.getAbsoluteLeft();
            int absoluteTop = scrollingElement.getAbsoluteTop();
            top = Math.max(top, absoluteTop);
            top = Math.min(top, absoluteTop + scrollingElement.getOffsetHeight() - popupHeight);

            left = Math.max(left, absoluteLeft);
            left = Math.min(left, absoluteLeft + scrollingElement.getOffsetWidth() - popupWidth);

            //hide the popup when the object is scrolled above the scrolling area
            int objPosTemp = framePosition.y + elementPosition.y + objectElement.getOffsetHeight();
            // Hiding through a style name keeps the popup alive, so a later scroll can show it
            // again.
            if (objPosTemp <= absoluteTop) {
                actionsPopup.addStyleName("cydevia-Misc-Hidden");
            } else {
                actionsPopup.removeStyleName("cydevia-Misc-Hidden");
            }
        }

        // The window and frame clamps are applied again last, so they win over the scrolling-area
        // bounds.
        top = Math.min(top, Window.getClientHeight() - popupHeight);
        top = Math.max(top, elementPosition.y + framePosition.y);

        left = Math.min(left, editor.getFrameElement().getOffsetWidth() + framePosition.x - popupWidth);
        left = Math.max(left, framePosition.x);

        actionsPopup.setPopupPosition(left, top);
    }

    private void addObjectAction(HorizontalPanel container, final IObjectActionsProvider.IObjectAction objectAction) {
        SinglePanel button = new SinglePanel();

        com.google.gwt.user.client.Element buttonElement = button.getElement();
        buttonElement.setAttribute("contentEditable", "false");
        Style style = buttonElement.getStyle();
        style.setColor("#369");
        style.setProperty("padding", "0px 13px");
        style.setCursor(Style.Cursor.POINTER);
        // The action runs on mouse down, and then the popup is closed and copying is turned back
        // on.
        button.addMouseDownHandler(new MouseDownHandler() {
            @Override
            public void onMouseDown(MouseDownEvent event) {
                objectAction.execute();
                removeActions();
            }
        });

        HTML content = new HTML();
        // setText shows the label as plain text, not markup.
        content.setText(objectAction.getLabel());

        button.add(content);

        container.add(button);
        container.setCellVerticalAlignment(button, HasVerticalAlignment.ALIGN_MIDDLE);
    }

    private void addActionSeparator(HorizontalPanel container) {
        SinglePanel separator = new SinglePanel();
        Style style = separator.getElement().getStyle();
        style.setColor("#e0e0e0");
        style.setProperty("padding", "0px 0px 2px 0px");

        HTML content = new HTML();
        content.setText("|");

        separator.add(content);

        container.add(separator);
        container.setCellVerticalAlignment(separator, HasVerticalAlignment.ALIGN_MIDDLE);
    }

    /**
     * Safe to call repeatedly; only the first call while a popup is open re-enables copying.
     */
    public void removeActions() {
        if (actionsPopup != null) {
            actionsPopup.hide();
            actionsPopup = null;
            editor.disableCopyValueToModelOnClick(false);
        }
    }

    public void releaseLocks() {
        // Only image providers hold locks; other providers are skipped.
        if (providers != null) {
            for (IObjectActionsProvider provider : providers) {
                if (provider instanceof ImageActionsProvider) {
                    ((ImageActionsProvider)provider).releaseLocks();
                }
            }
        }
    }

    public void closeDialogs() {
        for (IObjectActionsProvider provider : providers) {
            if (provider instanceof ImageActionsProvider) {
                ((ImageActionsProvider)provider).closeDiagramDialog();
            }
        }
    }

}
