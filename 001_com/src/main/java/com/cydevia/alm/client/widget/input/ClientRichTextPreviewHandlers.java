/*
 * Connects DOM click events on the preview's content widget to shared HtmlEventHandler callbacks.
 * Outside production mode each click is logged. A click that targets an iframe is cancelled and
 * ignored. Any other click is wrapped in a ClientHtmlEvent and run inside the preview's event
 * context via executeInContextIfNotInside, so a click arriving while another event is being
 * handled is skipped. createEvent links the new event back into its context before the handler
 * sees it.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextHandlers;

import org.jetbrains.annotations.NotNull;

public final class ClientRichTextPreviewHandlers implements SharedRichTextHandlers {

    @NotNull
    private final ClientRichTextPreview area;

    public ClientRichTextPreviewHandlers(@NotNull final ClientRichTextPreview area) {
        this.area = area;
    }

    /**
     * Builds a one-line debug description of the event target. It gives tag and id for elements,
     * the text for text nodes, the node type for other nodes, and "null" or "not a node"
     * otherwise.
     */
    private String getEventLogString(final NativeEvent event) {
        final EventTarget eventTarget = event.getEventTarget();
        if (eventTarget == null) {
            return "null" + getScrollTopLogString();
        }

        if (Node.is(eventTarget)) {
            if (Element.is(eventTarget)) {
                final Element ele = Element.as(eventTarget);
                return "element: " + ele.getTagName() + " id: " + ele.getId() + getScrollTopLogString();
            } else {
                final Node node = Node.as(eventTarget);
                if (node.getNodeType() == Node.TEXT_NODE) {
                    return "text: " + node.getNodeValue() + getScrollTopLogString();
                } else {
                    return "node with type: " + node.getNodeType() + getScrollTopLogString();
                }
            }
        }
        return "not a node" + getScrollTopLogString();
    }

    @NotNull
    private String getScrollTopLogString() {
        // Returns the same suffix on every call, with nothing after the label.
        return " scrollTop: ;";
    }

    /**
     * Besides reporting the iframe case, this cancels the event's default action and stops its
     * propagation.
     */
    private boolean isTargetIFrame(@NotNull final NativeEvent event) {
        final EventTarget eventTarget = event.getEventTarget();
        if (Element.is(eventTarget) && "IFRAME".equals(Element.as(eventTarget).getTagName())) {
            event.preventDefault();
            event.stopPropagation();
            return true;
        }
        return false;
    }

    @Override
    public void addClickHandler(@NotNull final HtmlEventHandler handler) {
        area.contentWidget.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                // The description string is built only in development mode.
                if (!GWT.isProdMode()) {
                    GWT.log("Click: " + getEventLogString(event.getNativeEvent()));
                }
                if (isTargetIFrame(event.getNativeEvent())) {
                    return;
                }
                // Clicks pass true for rememberIESelection.
                handle(true, handler, event);
            }
        });
    }

    private void handle(final boolean rememberIESelection, final HtmlEventHandler handler, final DomEvent event) {
        handle(rememberIESelection, handler, event.getNativeEvent());
    }

    /**
     * focusAtStart is passed as false, and the handler runs only when no event context is already
     * active.
     */
    private void handle(final boolean rememberIESelection, final HtmlEventHandler handler, final NativeEvent event) {
        area.executeInContextIfNotInside(false, rememberIESelection, new RunnableInContext<HtmlEventContext>() {
            @Override
            public void run(@NotNull final HtmlEventContext eventContext) {
                handler.handle(createEvent(event, eventContext));
            }
        });
    }

    @NotNull
    private ClientHtmlEvent createEvent(@NotNull final NativeEvent event, @NotNull final HtmlEventContext eventContext) {
        // The context must be a ClientHtmlEventContextBase, or the cast fails. setEvent stores the
        // event in the context, so context and event refer to each other before the handler runs.
        final ClientHtmlEvent htmlEvent = new ClientHtmlEvent(event, (ClientHtmlEventContextBase) eventContext);
        ((ClientHtmlEventContextBase) eventContext).setEvent(htmlEvent);
        return htmlEvent;
    }

    /**
     * Every handler receives the same ClientHtmlEvent. Unlike createEvent, this casts to
     * ClientHtmlEventContext and does not call setEvent on the context.
     */
    private void fireHandlers(@NotNull final StrictListImpl<HtmlEventHandler> handlers, @NotNull final NativeEvent event) {
        area.executeInContextIfNotInside(false, false, new RunnableInContext<HtmlEventContext>() {
            @Override
            public void run(@NotNull final HtmlEventContext eventContext) {
                final ClientHtmlEvent htmlEvent = new ClientHtmlEvent(event, (ClientHtmlEventContext) eventContext);
                for (final HtmlEventHandler handler : handlers) {
                    handler.handle(htmlEvent);
                }
            }
        });
    }

}
