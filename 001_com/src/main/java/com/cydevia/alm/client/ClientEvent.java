/*
 * Wraps a browser NativeEvent behind the shared event interface so shared UI code can inspect
 * keys, mouse buttons and position without touching GWT types. Key and mouse analyzers are built
 * lazily and cached per event, and the mouse analyzer takes the browser type from the
 * ClientUiContext singleton. preventDefault is recorded in a flag so later handlers can ask
 * whether it was called. DOM mutation event types are re-wrapped as ClientMutationEvent on
 * request.
 */
package com.cydevia.alm.client;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.EventCustomInfo;
import com.cydevia.alm.shared.widget.KeyEventAnalyzer;
import com.cydevia.alm.shared.widget.MouseEventAnalyzer;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedMutationEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.shortcuts.MetaKeys;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientEvent implements SharedEvent {
    /**
     * The wrapped event; every query reads it directly rather than copying values at construction.
     */
    protected final @NotNull NativeEvent nativeEvent;
    private KeyEventAnalyzer analyzer;
    private MouseEventAnalyzer mouseEventAnalyzer;
    private boolean preventDefaultCalled = false;
    private EventCustomInfo eventCustomInfo;

    public ClientEvent(@NotNull DomEvent<?> event) {
        this(event.getNativeEvent());
    }

    public ClientEvent(@NotNull NativeEvent nativeEvent) {
        this.nativeEvent = nativeEvent;
        // Custom info is created once per wrapper and handed this event; getCustomInfo returns
        // this same object on every call.
        eventCustomInfo = new EventCustomInfo(this);

    }

    @Override
    public void stopPropagation() {
        nativeEvent.stopPropagation();
    }

    @Override
    public void preventDefault() {
        // The flag is set only here, so calling preventDefault directly on the object from
        // getNativeEvent leaves preventDefaultCalled false.
        preventDefaultCalled = true;
        nativeEvent.preventDefault();
    }

    @Override
    public @NotNull
    String getType() {
        return nativeEvent.getType();
    }

    @Override
    public @NotNull
    MetaKeys metaKeys() {
        // A new MetaKeys object is built on each call and carries the Mac platform flag alongside
        // the four modifier states.
        return new MetaKeys(nativeEvent.getAltKey(), nativeEvent.getCtrlKey(), nativeEvent.getMetaKey(), nativeEvent.getShiftKey(), JSUtil.isMacPlatform);
    }

    /**
     * When you need to know what key you pressed.
     */
    @Override
    public @NotNull
    KeyEventAnalyzer isKey() {
        if (analyzer == null) {
            analyzer = new KeyEventAnalyzer(this);
        }
        return analyzer;
    }

    @Override
    public int getKeyCode() {
        return nativeEvent.getKeyCode();
    }

    @Override
    public boolean isKeyDownEvent() {
        return "keydown".equals(nativeEvent.getType());
    }

    @Override
    public boolean isKeyUpEvent() {
        return "keyup".equals(nativeEvent.getType());
    }

    @Override
    public @NotNull
    MouseEventAnalyzer isButton() {
        if (mouseEventAnalyzer == null) {
            mouseEventAnalyzer = new MouseEventAnalyzer(this, ClientUiContext.getInstance().browserType());
        }
        return mouseEventAnalyzer;
    }

    @Override
    public int getButton() {
        return nativeEvent.getButton();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public <T extends SharedWidget<T>> boolean isInsideWidget(@NotNull T w) {
        // Only a ClientWidget can be mapped to a DOM element; any other widget counts as outside.
        // Bounds are inclusive: with a client width of 200, x of 0 or 200 is inside and 201 is
        // outside.
        if (w instanceof ClientWidget) {
            Widget gwtWidget = ((ClientWidget) w).getGwtWidget();
            Element el = gwtWidget.getElement();
            int x = getRelativeX(el);
            int y = getRelativeY(el);
            if (x < 0 || x > el.getClientWidth() || y < 0 || y > el.getClientHeight()) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private int getRelativeX(@NotNull Element target) {
        // Converts the viewport X to element coordinates: clientX 150, absolute left 100, element
        // scroll 10 and document scroll 0 give 150 - 100 + 10 + 0 = 60.
        int clientX = nativeEvent.getClientX() - target.getAbsoluteLeft() + target.getScrollLeft() + target.getOwnerDocument().getScrollLeft();
        return clientX;
    }

    private int getRelativeY(@NotNull Element target) {
        // The same conversion on the vertical axis, using the top offset and vertical scroll
        // values.
        int clientY = nativeEvent.getClientY() - target.getAbsoluteTop() + target.getScrollTop() + target.getOwnerDocument().getScrollTop();
        return clientY;
    }

    public @NotNull NativeEvent getNativeEvent() {
        return nativeEvent;
    }

    @Override
    public boolean preventDefaultCalled() {
        return preventDefaultCalled;
    }

    @Override
    public @NotNull
    EventCustomInfo getCustomInfo() {
        return eventCustomInfo;
    }

    @Override
    public @Nullable
    SharedMutationEvent transformToMutationEvent() {
        // Only DOM mutation event types are converted; anything else yields null
        final String type = getType();
        switch (type) {
            case "DOMSubtreeModified":
            case "DOMNodeInserted":
            case "DOMNodeRemoved":
            case "DOMNodeInsertedIntoDocument":
            case "DOMNodeRemovedFromDocument":
            case "DOMAttrModified":
            case "DOMCharacterDataModified":
            case "DOMElementNameChanged":
            case "DOMAttributeNameChanged":
                return new ClientMutationEvent(nativeEvent);
            default:
                return null;
        }
    }
}
