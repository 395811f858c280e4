/*
 * Adapts the browser events of a ClientRichTextArea to the shared HtmlEventHandler interface.
 * Keyboard, mouse, click and focus events come through the GWT widget held in area.area. Context
 * menu, scroll, clipboard, control-select, resize-end and DOM mutation events are attached to the
 * frame's body or document through EventHandlerManager. Every accepted event ends in handle or
 * handleEventAlways, which run the handler inside a context supplied by the area and wrap the
 * native event in a ClientHtmlEvent bound to that context. Fields carry state between listeners:
 * the key-down time mutes character-data events, a pending scroll event mutes mouse moves, a
 * control selection drops the next mouse up, and ignoreDomEvents mutes both the mutation listeners
 * and the mutation observer.
 */
package com.cydevia.alm.client.widget.input;

import static com.cydevia.reina.web.js.util.EventHandlerManager.getEventReturnValue;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.input.DomMutationHandler;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEventHandler;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextAreaHandlers;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.util.EventHandlerManager;
import com.cydevia.reina.web.js.util.EventHandlerManager.IEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;

public final class ClientRichTextAreaHandlers implements SharedRichTextAreaHandlers {
    @NotNull
    private final ClientRichTextArea area;

    // onScroll is sent delayed; the last scroll event received meanwhile is kept in lastScrollEvent
    // and passed to the handler.
    protected Duration lastKeyDownTime;
    protected Duration lastScrollEventTime;
    /**
     * Start of the current mouse-move throttle window; it is null until the first move event and
     * is restarted each time a move is passed on.
     */
    protected Duration lastMoveEventTime;
    /**
     * While this is non-null a scroll is waiting to be delivered, and addMouseMoveHandler drops
     * every move event until the delayed scroll runnable clears it.
     */
    private NativeEvent lastScrollEvent;
    /**
     * Set by the IE control-select handler so that the next mouse up is swallowed once; the
     * mouse-up listener clears the flag when it consumes that event.
     */
    private boolean ignoreNextMouseUp;
    /**
     * Package-visible flag read by the three DOM mutation-event listeners;
     * ignoreDomEvents(boolean) writes it together with the observer's own flag.
     */
    boolean ignoreDomEvents;
    // focusHandlers and blurHandlers are collected here and fired by the handlers registered
    // in setUpFocusAndBlurHandlers.
    @NotNull
    private final StrictListImpl<HtmlEventHandler> focusHandlers = new StrictListImpl<HtmlEventHandler>();
    @NotNull
    private final StrictListImpl<HtmlEventHandler> blurHandlers = new StrictListImpl<HtmlEventHandler>();
    /**
     * Created once per instance in the constructor for the same area; the DOM mutation methods at
     * the end of the class only delegate to it.
     */
    @NotNull
    private ClientRichTextAreaMutationObserver mutationObserver;

    public ClientRichTextAreaHandlers(@NotNull ClientRichTextArea area) {
        this.area = area;
        this.mutationObserver = new ClientRichTextAreaMutationObserver(area);
    }

    @Override
    public void addKeyDownHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("KeyDown: " + getEventLogString(event.getNativeEvent()));
                }

                // Recorded only on the two browsers for which addDOMCharacterDataModifiedHandler
                // registers its listener, and that listener is the only reader of this timestamp.
                if (JSUtil.isFF || JSUtil.isChrome) {
                    lastKeyDownTime = new Duration();
                }

                // Key down and key press pass false as rememberIESelection, while key up, mouse up
                // and click pass true.
                handle(false, handler, event);
            }
        });
    }

    /**
     * Builds a debug description of the event target for the GWT.log calls, which only run outside
     * production mode. Elements give their tag name and id, text nodes their text, and other nodes
     * their type number. A null or non-node target gives a fixed word, and each variant ends with
     * the document's current scroll top.
     */
    private String getEventLogString(NativeEvent event) {
        EventTarget target = event.getEventTarget();

        if (target == null) {
            return "null" + getScrollTopLogString();
        }

        if (Node.is(target)) {
            if (Element.is(target)) {
                Element element = Element.as(target);
                return "element: " + element.getTagName() + " id: " + element.getId()+ getScrollTopLogString();
            } else {
                Node node = Node.as(target);
                if (node.getNodeType() == Node.TEXT_NODE) {
                    return "text: " + node.getNodeValue()+ getScrollTopLogString();
                }
                return "node with type: " + node.getNodeType() + getScrollTopLogString();
            }
        }
        return "not a node" + getScrollTopLogString();
    }

    @NotNull
    private String getScrollTopLogString() {
        return " scrollTop: " + ClientHtmlEventContext.getScrollTop(area.getDocument());
    }

    @Override
    public void addKeyUpHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addKeyUpHandler(new KeyUpHandler() {
        public void onKeyUp(KeyUpEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("KeyUp: " + getEventLogString(event.getNativeEvent()));
                }

                handle(true, handler, event);
            }
        });
    }

    @Override
    public void addKeyPressHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addKeyPressHandler(new KeyPressHandler() {
            public void onKeyPress(KeyPressEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("KeyPress: " + getEventLogString(event.getNativeEvent()));
                }

                handle(false, handler, event);
            }
        });
    }

    @Override
    public void addMouseDownHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addMouseDownHandler(new MouseDownHandler() {
            public void onMouseDown(MouseDownEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("MouseDown: " + getEventLogString(event.getNativeEvent()));
                }

                // A mouse down on an IFRAME element is cancelled and stopped inside
                // isTargetIFrame, and the shared handler is not called.
                if (isTargetIFrame(event.getNativeEvent())) {
                    return;
                }

                handle(false, handler, event);
            }
        });
    }

    /**
     * Returns true only for an element target whose tag name is IFRAME. In that case it has
     * already called preventDefault and stopPropagation on the event, so callers only need to
     * return.
     */
    private boolean isTargetIFrame(@NotNull NativeEvent event) {
        EventTarget target = event.getEventTarget();

        if (Element.is(target) && "IFRAME".equals(Element.as(target).getTagName())) {
            event.preventDefault();
            event.stopPropagation();
            return true;
        }

        return false;
    }

    @Override
    public void addMouseUpHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addMouseUpHandler(new MouseUpHandler() {
            public void onMouseUp(MouseUpEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("MouseUp: " + getEventLogString(event.getNativeEvent()) + " ignored: " + ignoreNextMouseUp);
                }

                if (isTargetIFrame(event.getNativeEvent())) {
                    return;
                }

                // This check comes after the IFRAME test, so a mouse up on an IFRAME leaves the
                // flag set for the following mouse up.
                if (ignoreNextMouseUp) {
                    ignoreNextMouseUp = false;
                    return;
                }

                handle(true, handler, event);
            }
        });
    }

    @Override
    public void addMouseMoveHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addMouseMoveHandler(new MouseMoveHandler() {
            public void onMouseMove(MouseMoveEvent event) {
                // The first move only opens the window: its elapsed time is about 0 ms, so that
                // move is not passed on.
                if (lastMoveEventTime == null) {
                    lastMoveEventTime = new Duration();
                }
                // Passes on at most one move per more than 99 ms, and none while a scroll is
                // pending. Example: moves at 0, 120, 170 and 230 ms pass the one at 120
                // (restarting the window), skip 170 (50 ms elapsed) and pass 230 (110 ms elapsed).
                if (lastScrollEvent == null && lastMoveEventTime.elapsedMillis() > 99) {
                    lastMoveEventTime = new Duration();
                    handle(false, handler, event);
                }
            }
        });

    }

    @Override
    public void addClickHandler(@NotNull final HtmlEventHandler handler) {
        area.area.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("Click: " + getEventLogString(event.getNativeEvent()));
                }

                if (isTargetIFrame(event.getNativeEvent())) {
                    return;
                }

                handle(true, handler, event);
            }
        });

    }

    /**
     * Only stores the handler. Nothing fires until setUpFocusAndBlurHandlers has registered the
     * widget listeners, and handlers added later are still reached because the list is read at
     * fire time.
     */
    @Override
    public void addFocusHandler(@NotNull HtmlEventHandler handler) {
                focusHandlers.add(handler);
    }

    @Override
    public void addBlurHandler(@NotNull HtmlEventHandler handler) {
                blurHandlers.add(handler);
    }

    /**
     * Must be called for the stored focus and blur handlers to fire at all. Calling it again
     * registers a second pair of widget listeners, so each stored handler would run twice per
     * event.
     */
    public void setUpFocusAndBlurHandlers() {
        area.area.addFocusHandler(new FocusHandler() {
            public void onFocus(FocusEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("Focus: " + getEventLogString(event.getNativeEvent()));
                }

                // The area's focus flags are updated before the handlers run, so the handlers
                // already see the new state.
                area.wasFocusEvent = true;

                area.hasFocus = true;
                fireFocusHandlers(event.getNativeEvent());
            }
        });

        area.area.addBlurHandler(new BlurHandler() {
            public void onBlur(BlurEvent event) {

                if (!GWT.isProdMode()) {
                    GWT.log("Blur: " + getEventLogString(event.getNativeEvent()));
                }

                area.wasFocusEvent = false;

                area.hasFocus = false;
                fireBlurHandlers(event.getNativeEvent());
            }
        });
    }
    @Override
    public void setContextMenuHandler(@NotNull final HtmlEventHandler handler) {
        // Attached to the body of the area's document; after the handler ran, the listener returns
        // what getEventReturnValue reports for the event.
        setEventHandler("oncontextmenu", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("ContextMenu: " + getEventLogString(event));
                }
                ClientRichTextAreaHandlers.this.handle(false, handler, event);
                return getEventReturnValue(event);
            }
        });
    }
    @Override
    public void setScrollHandler(@NotNull final HtmlEventHandler handler) {
        // Drops any scroll event kept from earlier, since a non-null value blocks mouse-move
        // handling.
        lastScrollEvent = null;

        // IE listens on the document element, other browsers on the document
        setEventHandler(JSUtil.isMSIE ? area.getDocument().getDocumentElement(): area.getDocument(),"onscroll", new IEventHandler() {

            // One task is created per listener, when the anonymous listener object is built, and
            // it runs the runnable from createScrollHandler.
            SharedTask task = ClientUiContext.getInstance().browserProxy().createTask(createScrollHandler(handler));

            @Override
                    public boolean handle(NativeEvent event) {
                lastScrollEvent = event;
                // Debounce: each scroll cancels the pending run and restarts the 250 ms wait.
                // Scrolls at 0, 100 and 200 ms give a single handler call near 450 ms, carrying
                // the event from 200 ms.
                task.cancel();
                task.schedule(250);
                return getEventReturnValue(event);
            }


            @NotNull
            private Runnable createScrollHandler(@NotNull final HtmlEventHandler handler) {
                return new Runnable() {
                    @Override
                    public void run() {
                        if (!GWT.isProdMode()) {
                            GWT.log("Scroll:" + getScrollTopLogString());
                        }
                        // The field is cleared before the handler runs, so mouse moves resume and
                        // the next scroll starts a fresh pending event.
                        NativeEvent event = lastScrollEvent;
                        lastScrollEvent = null;
                        ClientRichTextAreaHandlers.this.handle(false, handler, event);
                    }
                };
            }
        });
    }
    @Override
    public void addDOMCharacterDataModifiedHandler(@NotNull final HtmlEventHandler handler) {
        // Mutation-event listeners are registered only for Firefox and Chrome; on other browsers
        // the handler is dropped without being registered.
        if (!JSUtil.isFF && !JSUtil.isChrome) {
            return;
        }

        addEventListener(area.getDocument().getBody(), "DOMCharacterDataModified", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {

                if (ignoreDomEvents) {
                    return true;
                }

                // Character-data changes within 300 ms of the last key down are not passed on.
                // Example: with a key down at 0 ms, a change at 120 ms is skipped and a change at
                // 400 ms is handled.
                if (lastKeyDownTime != null && lastKeyDownTime.elapsedMillis() < 300) {
                    return true;
                }

                ClientRichTextAreaHandlers.this.handle(false, handler, event);

                // The listener returns true on every path, including the skipped ones.
                return true;
            }
        });
    }
    @Override
    public void addDOMNodeInsertedHandler(@NotNull final HtmlEventHandler handler) {
        if (!JSUtil.isFF && !JSUtil.isChrome) {
            return;
        }

        addEventListener(area.getDocument().getBody(), "DOMNodeInserted", new IEventHandler() {

            @Override
                    public boolean handle(NativeEvent event) {
                // Insertions of SCRIPT elements are filtered out before the ignore flag is even
                // read.
                if (isScriptElement(event)) {
                    return true;
                }

                if (ignoreDomEvents) {
                    return true;
                }

                ClientRichTextAreaHandlers.this.handle(false, handler, event);
                return true;
            }

        });
    }

    /**
     * True only when the target is an element with tag name SCRIPT; text nodes and other nodes
     * give false.
     */
    private boolean isScriptElement(NativeEvent event) {
        if (Element.is(event.getEventTarget())) {
            Element element = Element.as(event.getEventTarget());
            return "SCRIPT".equals(element.getTagName());
        }

        return false;
    }
    @Override
    public void addDOMNodeRemovedHandler(@NotNull final HtmlEventHandler handler) {
        if (!JSUtil.isFF && !JSUtil.isChrome) {
            return;
        }

        addEventListener(area.getDocument().getBody(), "DOMNodeRemoved", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {
                if (isScriptElement(event)) {
                    return true;
                }

                if (ignoreDomEvents) {
                    return true;
                }

                ClientRichTextAreaHandlers.this.handle(false, handler, event);
                return true;
            }
        });
    }
    @Override
    public void setControlSelectHandler(@NotNull final HtmlEventHandler handler) {
        if (JSUtil.isMSIE) {
            setEventHandler("oncontrolselect", new IEventHandler() {
                @Override
                    public boolean handle(NativeEvent event) {
                    if (!GWT.isProdMode()) {
                        GWT.log("ControlSelect: " + getEventLogString(event));
                    }
                    // Set before any check, so even a cancelled control selection causes the next
                    // mouse up to be dropped.
                    ignoreNextMouseUp = true;

                    // Inside an event transaction of the area, or on the element with the icon id,
                    // the selection is cancelled, the handler is not called and false is returned.
                    if (area.isInsideEventTransaction() || targetIsWikiContextIcon(event)) {
                        event.preventDefault();
                        event.stopPropagation();
                        return false;
                    }

                    ClientRichTextAreaHandlers.this.handle(false, handler, event);
                    return getEventReturnValue(event);
                }
            });
        }

        // This IE11 registration is separate from the isMSIE branch above and never calls the
        // shared handler.
        if (CydeviaGWTUtil.isIE11()) {
            addEventListener(area.getDocument(), "mscontrolselect", new IEventHandler() {

                @Override
                public boolean handle(NativeEvent event) {
                    // Outside a widget, a synthetic click with the event's screen and client
                    // coordinates and no modifier keys is dispatched on the target element, and
                    // the listener returns true. Inside a widget the default action is prevented
                    // and the listener returns false.
                    if (!targetInsideWidget(event)) {
                        EventTarget eventTarget = event.getEventTarget();
                        if (Element.is(eventTarget)) {
                            Element editableElement = Element.as(eventTarget);
                            NativeEvent clickEvent = Document.get().createClickEvent(0, event.getScreenX(), event.getScreenY(), event.getClientX(), event.getClientY(), false, false, false, false);
                            editableElement.dispatchEvent(clickEvent);
                        }
                        return true;
                    } else {
                        event.preventDefault();
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Compares the target element's id with a fixed id; non-element targets give false.
     */
    private boolean targetIsWikiContextIcon(@NotNull NativeEvent event) {
        EventTarget eventTarget = event.getEventTarget();
        if (Element.is(eventTarget)) {
            Element target = Element.as(eventTarget);
            return "cydevia_type_icon".equals(target.getId());
        }

        return false;
    }

    /**
     * Walks from the target element up through its parent elements. It stops at the first element
     * whose class name contains either widget class marker, or when it runs out of parents.
     * Example: a span inside a div with class cydevia-rp-inline-widget gives true once the walk
     * reaches the div.
     */
    private boolean targetInsideWidget(@NotNull NativeEvent event) {
        EventTarget eventTarget = event.getEventTarget();
        if (Element.is(eventTarget)) {
            Element target = Element.as(eventTarget);
            boolean targetIsWidget = false;
            while (!targetIsWidget && target != null) {
                String className = target.getClassName();
                targetIsWidget = className.contains("cydevia-rp-widget-part") || className.contains("cydevia-rp-inline-widget");
                target = target.getParentElement();
            }
            return targetIsWidget;
        }

        return false;
    }
    @Override
    public void setResizeEndHandler(@NotNull final HtmlEventHandler handler) {
        // Registered only for IE; on other browsers the call has no effect.
        if (JSUtil.isMSIE) {
            setEventHandler("onresizeend", new IEventHandler() {
                @Override
                        public boolean handle(NativeEvent event) {
                    if (!GWT.isProdMode()) {
                        GWT.log("ResizeEnd: " + getEventLogString(event));
                    }
                    ClientRichTextAreaHandlers.this.handle(false, handler, event);

                    return getEventReturnValue(event);
                }
            });
        }
    }
    @Override
    public void setCopyHandler(@NotNull final HtmlEventHandler handler) {
        setEventHandler("oncopy", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("Copy: " + getEventLogString(event));
                }
                // Clipboard events go through handleEventAlways instead of handle, so they use
                // area.executeInContext with true and false rather than the IfNotInside variant.
                ClientRichTextAreaHandlers.this.handleEventAlways(handler, event);

                return getEventReturnValue(event);
            }
        });
    }
    @Override
    public void setCutHandler(@NotNull final HtmlEventHandler handler) {
        setEventHandler("oncut", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("Cut: " + getEventLogString(event));
                }
                ClientRichTextAreaHandlers.this.handleEventAlways(handler, event);

                return getEventReturnValue(event);
            }
        });
    }
    @Override
    public void setPasteHandler(@NotNull final HtmlEventHandler handler) {
        setEventHandler("onpaste", new IEventHandler() {
            @Override
                    public boolean handle(NativeEvent event) {
                if (!GWT.isProdMode()) {
                    GWT.log("Paste: " + getEventLogString(event));
                }
                ClientRichTextAreaHandlers.this.handleEventAlways(handler, event);

                return getEventReturnValue(event);
            }
        });
    }

    /**
     * Shorthand that attaches the handler to the body of the area's document.
     */
    protected void setEventHandler(String eventName, IEventHandler handler) {
        setEventHandler(area.getDocument().getBody(), eventName, handler);
    }

    /**
     * On IE the area's frame window is passed on to EventHandlerManager, and on other browsers
     * null is passed; the string is a fixed prefix given with each registration.
     */
    private void setEventHandler(Node node, String eventName, IEventHandler handler) {
        EventHandlerManager.setEventHandler(node, eventName, handler, CydeviaGWTUtil.isIE() ? area.getFrameWindow() : null,
                "ClientRichTextAreaHandlers_setEventHandler_");
    }

    /**
     * Unlike setEventHandler, this adds a listener, and no frame window is passed.
     */
    private void addEventListener(Node node, String eventName, IEventHandler handler) {
        EventHandlerManager.addEventListener(node, eventName, handler, "ClientRichTextAreaHandlers_addEventListener_");
    }

    /**
     * Unwraps a GWT DomEvent to its native event for the main handle overload.
     */
    private void handle(boolean rememberIESelection, HtmlEventHandler handler, DomEvent event) {
        handle(rememberIESelection, handler, event.getNativeEvent());
    }

    /**
     * Calls area.executeInContext with true and false, then wraps the native event and passes it
     * to the handler; the Void result is always null.
     */
    private void handleEventAlways(final HtmlEventHandler handler, final NativeEvent event) {
        area.executeInContext(true, false, new RunnableInContextWithResult<HtmlEventContext, Void>() {
            @Override
            public Void run(@NotNull HtmlEventContext eventContext) {
                handler.handle(createEvent(event, eventContext));
                return null;
            }
        });
    }

    /**
     * Calls area.executeInContextIfNotInside with false and the rememberIESelection flag; when the
     * runnable runs, the native event is wrapped and passed to the handler.
     */
    private void handle(boolean rememberIESelection, final HtmlEventHandler handler, final NativeEvent event) {
        area.executeInContextIfNotInside(false, rememberIESelection, new RunnableInContext<HtmlEventContext>() {
            @Override
            public void run(@NotNull HtmlEventContext eventContext) {
                handler.handle(createEvent(event, eventContext));
            }
        });
    }
    /**
     * Wraps the native event in a ClientHtmlEvent for the given context and stores it on that
     * context before returning. The context must be a ClientHtmlEventContext, or the casts throw
     * ClassCastException.
     */
    @NotNull
    private ClientHtmlEvent createEvent(@NotNull NativeEvent event, @NotNull final HtmlEventContext eventContext) {
        ClientHtmlEvent htmlEvent = new ClientHtmlEvent(event, (ClientHtmlEventContext) eventContext);
        ((ClientHtmlEventContext) eventContext).setEvent(htmlEvent);
        return htmlEvent;
    }

    private void fireFocusHandlers(@NotNull NativeEvent event) {
        fireHandlers(focusHandlers, event);
    }

    private void fireBlurHandlers(@NotNull NativeEvent event) {
        fireHandlers(blurHandlers, event);
    }

    /**
     * Builds one ClientHtmlEvent for the context and passes that same object to each handler in
     * list order; unlike createEvent, it does not store the event on the context.
     */
    private void fireHandlers(@NotNull final StrictListImpl<HtmlEventHandler> handlers, @NotNull final NativeEvent event) {
        area.executeInContextIfNotInside(false, false, new RunnableInContext<HtmlEventContext>() {
            @Override
            public void run(@NotNull HtmlEventContext eventContext) {
                ClientHtmlEvent htmlEvent = new ClientHtmlEvent(event, (ClientHtmlEventContext) eventContext);
                for ( HtmlEventHandler handler : handlers) {
                    handler.handle(htmlEvent);
                }
            }
        });
    }

    /**
     * Sets the flag read by the Firefox and Chrome mutation-event listeners and passes the same
     * value to the mutation observer, so both paths are muted or resumed together.
     */
    @Override
    public void ignoreDomEvents(boolean toggle) {
        ignoreDomEvents = toggle;
        mutationObserver.ignoreDomEvents(toggle);
    }

    /**
     * Returns whatever the observer reports for this registration.
     */
    @Override
    public boolean addDomMutationHandler(@NotNull DomMutationHandler handler) {
        return mutationObserver.addDomMutationHandler(handler);
    }

    @Override
    public void removeDomMutationHandler(@NotNull DomMutationHandler handler) {
        mutationObserver.removeDomMutationHandler(handler);
    }

    @Override
    public void handleDomMutationRecords() {
        mutationObserver.handleDomMutationRecords();
    }

}
