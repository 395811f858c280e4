package com.cydevia.alm.client.widget.input;

import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browser event inside a rich text area or preview, with the HTML node it happened on.
 */
public class ClientHtmlEvent extends ClientEvent implements HtmlEvent<ClientHtmlEventContextBase> {

    @NotNull
    private final ClientHtmlEventContextBase eventContext;

    public ClientHtmlEvent(@NotNull NativeEvent nativeEvent, @NotNull ClientHtmlEventContextBase eventContext) {
        super(nativeEvent);
        this.eventContext = eventContext;
    }

    @NotNull
    @Override
    public ClientHtmlEventContextBase getEventContext() {
        return eventContext;
    }

    /**
     * The node the event was fired at, or null when it is not a DOM node.
     */
    @Nullable
    @Override
    public HtmlNode getTarget() {
        EventTarget target = nativeEvent.getEventTarget();
        // An event target may be something other than a node, such as the window. Node.as is used
        // only after Node.is confirms it.
        if (target == null || !Node.is(target)) {
            return null;
        }
        // The DOM node is wrapped by the factory of this event's context, so it belongs to that
        // area's node tree.
        return eventContext.getFactory().findOrCreateFor(Node.as(target));
    }
}
