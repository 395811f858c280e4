/*
 * Implements the shared widget contract on top of a GWT widget, so shared code can style, size,
 * query and listen to a browser element. Style, size, title and visibility calls go through
 * getUiObject, which by default returns the widget from getGwtWidget. Event listeners, attach
 * state and scrolling always use getGwtWidget directly. Setters return this cast to T so calls can
 * be chained. The HTML tooltip is created on first request and kept in a field. disableDragAndDrop
 * installs one inner handler on five event types.
 */
package com.cydevia.alm.client.widget;

import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.DragEndEvent;
import com.google.gwt.event.dom.client.DragEndHandler;
import com.google.gwt.event.dom.client.DragStartEvent;
import com.google.gwt.event.dom.client.DragStartHandler;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.DropHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.decorators.SharedHtmlTooltip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T must be the concrete subclass's own type, because each setter returns this cast to T and the
 * cast is unchecked.
 */
public abstract class AbstractClientWidget<T extends SharedWidget<T>> implements SharedWidget<T>, ClientWidget<T> {

    /**
     * Stays null until htmlTooltip() is first called; after that the same tooltip object is
     * returned on every call.
     */
    @Nullable
    private SharedHtmlTooltip htmlTooltip;

    @Override
    @NotNull
    public T setStylePrimaryName(@NotNull String style) {
        getUiObject().setStylePrimaryName(style);
        return (T) this;
    }

    @NotNull
    @Override
    public final T addStyleName(@NotNull String style) {
        getUiObject().addStyleName(style);
        return (T) this;
    }

    @NotNull
    @Override
    public final T removeStyleName(@NotNull String style) {
        getUiObject().removeStyleName(style);
        return (T) this;
    }

    @Override
    @NotNull
    public T addStyleDependentName(@NotNull String styleSuffix) {
        // Adding and removing both go through setStyleDependentName. GWT joins the suffix to the
        // primary style name, so primary "btn" with suffix "active" gives the class "btn-active".
        return setStyleDependentName(styleSuffix, true);
    }

    @Override
    @NotNull
    public T removeStyleDependentName(@NotNull String styleSuffix) {
        return setStyleDependentName(styleSuffix, false);
    }

    @Override
    @NotNull
    public T setStyleDependentName(@NotNull String styleSuffix, boolean add) {
        getUiObject().setStyleDependentName(styleSuffix, add);
        return (T) this;
    }

    @NotNull
    @Override
    public final T setTitle(@Nullable String tooltip) {
        getUiObject().setTitle(tooltip);
        return (T) this;
    }

    @Override
    public String getTitle() {
        return getUiObject().getTitle();
    }

    @NotNull
    @Override
    public T ensureDebugId(@NotNull String debugId) {
        getUiObject().ensureDebugId(debugId);
        return (T) this;
    }

    /**
     * Lets subclasses reach a child's GWT widget. A child that does not implement ClientWidget
     * fails here with a ClassCastException.
     */
    @NotNull
    protected Widget getGwtWidget(@NotNull SharedWidget<?> child) {
        ClientWidget<?> clientWidget = (ClientWidget<?>) child;
        return clientWidget.getGwtWidget();
    }

    @Override
    @NotNull
    public T setVisible(boolean value) {
        getUiObject().setVisible(value);
        return (T) this;
    }

    @Override
    public boolean isVisible() {
        return getUiObject().isVisible();
    }

    @Override
    public int getClientWidth() {
        // The client size excludes borders and scrollbars, while the offset size below includes
        // them.
        return getUiObject().getElement().getClientWidth();
    }
    
    @Override
    public int getClientHeight() {
        return getUiObject().getElement().getClientHeight();
    }
    
    @Override
    public int getOffsetWidth() {
        return getUiObject().getElement().getOffsetWidth();
    }
    
    @Override
    public int getOffsetHeight() {
        return getUiObject().getElement().getOffsetHeight();
    }

    @Override
    public int getAbsoluteTop() {
        return getUiObject().getElement().getAbsoluteTop();
    }
    
    @Override
    public int getAbsoluteBottom() {
        return getUiObject().getElement().getAbsoluteBottom();
    }
    
    @Override
    public int getAbsoluteLeft() {
        return getUiObject().getElement().getAbsoluteLeft();
    }

    @Override
    @NotNull
    public T setWidth(@Nullable Integer widthInPX) {
        // A null width means "auto"; otherwise the value is taken as pixels, so 120 becomes
        // "120px".
        if (widthInPX == null) {
            getUiObject().setWidth("auto");
        } else {
            getUiObject().setWidth(widthInPX + "px");
        }
        return (T) this;
    }
    
    @Override
    @NotNull
    public T setHeight(@Nullable Integer heightInPX) {
        if (heightInPX == null) {
            getUiObject().setHeight("auto");
        } else {
            getUiObject().setHeight(heightInPX + "px");
        }
        return (T) this;
    }

    /**
     * Only reads pixel values, so "120px" gives 120. Values such as "auto", "", "50%" or "12.5px"
     * fall through to 0, because they either lack the suffix or fail integer parsing.
     */
    private Integer getSize(String sizeWithUnits) {
        if (sizeWithUnits.endsWith("px")) {
            try {
                return Integer.parseInt(sizeWithUnits.substring(0, sizeWithUnits.length() - 2));
            } catch (Exception e) {
            }
        }
        return 0;
    }

    @Override
    public Integer getHeight() {
        // Reads the element's inline style, not its rendered size. After setHeight(null) this
        // returns 0, since the style is then "auto".
        return getSize(getUiObject().getElement().getStyle().getHeight());
    }

    @Override
    public Integer getWidth() {
        return getSize(getUiObject().getElement().getStyle().getWidth());
    }
    
    @Override
    @NotNull
    public T setStyleProperty(@NotNull String name, @Nullable String value) {
        // A null value removes the inline property instead of setting an empty one.
        if (value == null) {
            getUiObject().getElement().getStyle().clearProperty(name);
        } else {
            getUiObject().getElement().getStyle().setProperty(name, value);
        }
        return (T) this;
    }

    /**
     * Checks real DOM containment under the document body, independent of GWT's own attach flag.
     * It returns false when there is no document, no body, or the element is outside the body.
     */
    @Override
    public boolean isStillAttached() {
        Document document = Document.get();
        if (document == null) {
            return false;
        }
        BodyElement body = document.getBody();
        if (body != null && body.isOrHasChild(getUiObject().getElement())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAttached() {
        // Reports GWT's logical attach state, which can differ from the DOM check in
        // isStillAttached.
        return getGwtWidget().isAttached();
    }

    /**
     * Subclasses can override this to point style, size and visibility calls at a different
     * UIObject. Listeners and scrollIntoView still act on getGwtWidget.
     */
    @NotNull
    protected UIObject getUiObject() {
        return getGwtWidget();
    }

    @NotNull
    @Override
    public T scrollIntoView() {
        getGwtWidget().getElement().scrollIntoView();
        return (T) this;
    }

    @Override
    @NotNull
    public T addMouseMoveListener(@NotNull final SharedEventHandler handler) {
        // addDomHandler also sinks the mouse event on the element. Each call adds a separate
        // handler, and the returned registration is not kept.
        getGwtWidget().addDomHandler(new MouseMoveHandler() {
            @Override
            public void onMouseMove(MouseMoveEvent event) {
                handler.handle(new ClientEvent((DomEvent<?>) event));
            }
        }, MouseMoveEvent.getType());
        return (T) this;
    }

    @NotNull
    @Override
    public T addMouseOverListener(@NotNull final SharedEventHandler handler) {
        getGwtWidget().addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                handler.handle(new ClientEvent((DomEvent<?>) event));
            }
        }, MouseOverEvent.getType());
        return (T) this;
    }

    @NotNull
    @Override
    public T addMouseOutListener(@NotNull final SharedEventHandler handler) {
        getGwtWidget().addDomHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                handler.handle(new ClientEvent((DomEvent<?>) event));
            }
        }, MouseOutEvent.getType());
        return (T) this;
    }

    @Override
    public T addAttachListener(@NotNull final SharedAttachEventHandler handler) {
        getGwtWidget().addAttachHandler(new AttachEvent.Handler() {

            @Override
            public void onAttachOrDetach(AttachEvent event) {
                // One GWT attach handler serves both callbacks, chosen by the event's attached
                // flag.
                if (event.isAttached()) {
                    handler.onAttach();
                } else {
                    handler.onDetach();
                }
            }
        });
        return (T) this;
    }

    @NotNull
    @Override
    public SharedHtmlTooltip htmlTooltip() {
        // Passes this widget and the client UI context singleton so the tooltip is bound to this
        // element.
        if (htmlTooltip == null) {
            htmlTooltip = new SharedHtmlTooltip(ClientUiContext.getInstance(), this);
        }
        return htmlTooltip;
    }

    @NotNull
    @Override
    public T disableDragAndDrop() {
        // One handler instance serves all five event types. Drag and drop events use
        // addBitlessDomHandler because GWT has no event bit for them, while the mouse events are
        // sunk with addDomHandler.
        DNDDisableHandler handler = new DNDDisableHandler();
        getGwtWidget().addBitlessDomHandler(handler, DragStartEvent.getType());
        getGwtWidget().addBitlessDomHandler(handler, DragEndEvent.getType());
        getGwtWidget().addBitlessDomHandler(handler, DropEvent.getType());
        getGwtWidget().addDomHandler(handler, MouseUpEvent.getType());
        getGwtWidget().addDomHandler(handler, MouseOutEvent.getType());
        return (T) this;
    }
    
    /**
     * Shows a not-allowed cursor when a drag starts and clears it again on drag end, drop, mouse
     * up or mouse out.
     */
    private class DNDDisableHandler implements DragStartHandler, DragEndHandler, DropHandler, MouseUpHandler, MouseOutHandler{

        @Override
        public void onDragStart(DragStartEvent event) {
            getGwtWidget().getElement().getStyle().setProperty("cursor", "not-allowed");
            // Cancelling the dragstart default stops the browser from starting the drag at all.
            event.preventDefault();
        }

        @Override
        public void onDragEnd(DragEndEvent event) {
            getGwtWidget().getElement().getStyle().clearCursor();
            event.preventDefault();
        }

        @Override
        public void onDrop(DropEvent event) {
            getGwtWidget().getElement().getStyle().clearCursor();
            event.preventDefault();
        }

        @Override
        public void onMouseUp(MouseUpEvent event) {
            // Mouse up and mouse out only reset the cursor and leave the event's default alone.
            // This way the cursor is restored even when no dragend or drop arrives.
            getGwtWidget().getElement().getStyle().clearCursor();
        }

        @Override
        public void onMouseOut(MouseOutEvent event) {
            getGwtWidget().getElement().getStyle().clearCursor();
        }
        
    }

}
