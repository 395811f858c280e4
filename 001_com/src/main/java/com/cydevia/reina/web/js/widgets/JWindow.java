/*
 * Makes the document body act as the root container and turns browser events into plain listener
 * lists. For a top window, the constructor records the body size and starts a 500 ms polling loop
 * in checkDimensions. One second later it installs document-level handlers: setHandlersIE on MSIE,
 * setHandlers elsewhere. Each handler forwards to a fireEvent method, which copies its list and
 * calls each listener in order. Content is rendered to an HTML string and placed in the element
 * with id container_div. Keyboard shortcut handlers sit on the key-down and key-press lists behind
 * a modifier filter and a 300 ms throttle. onUnload tears down portlets, children and the body
 * markup.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.EventListener;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.portal.js.portlet.JSClientPortlet;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A JS root window
 */
public class JWindow extends HTMLJsContainerWidget {

    /**
     * Shared by every JWindow; stays null until css() first runs.
     */
    private static CssBundle CSSB = null;

    /**
     * The first call creates the bundle and injects its stylesheet once; later calls return the
     * same CSS instance.
     */
    public static final JWindow.CSS css() {
        if (JWindow.CSSB == null) {
            JWindow.CSSB = GWT.create(JWindow.CssBundle.class);
            JWindow.CSSB.css().ensureInjected();
        }
        return JWindow.CSSB.css();
    }

    /**
     * Each fire method copies its list before iterating, so listeners added or removed during
     * dispatch take effect only from the next event.
     */
    private List<IJSEventHandler> onClickListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onMouseDownListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onMouseUpListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onMouseMoveListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onKeyDownListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onKeyUpListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onKeyPressListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> onResizeListeners = new ArrayList<IJSEventHandler>();
    private List<IJSEventHandler> keyboardShortcutHandlers = new ArrayList<IJSEventHandler>();
    /**
     * Public switch: while true, new shortcut handlers are ignored and dispatch returns early, but
     * handlers already in the list are kept.
     */
    public boolean disableKeyboardShortcuts = false;
    /**
     * Lazily created singleton returned by getTopLevelWindow.
     */
    private static JWindow topLevelWindow = null;
    /**
     * Last body offset size seen; checkDimensions compares against it to detect a resize.
     */
    private int bodyHeight;
    private int bodyWidth;
    private HTMLJsWidget content;
    private IJSCallback dimensionsCallback;
    private boolean topWindow;
    private List<JSClientPortlet> portlets;
    /**
     * One adapter, added to both the key-down and key-press lists while at least one shortcut
     * handler is registered.
     */
    private IJSEventHandler myKeyboardShortcutHandler;
    /**
     * Milliseconds of the last shortcut dispatch; it starts at 0, so the first qualifying key
     * always dispatches.
     */
    private double lastKeyboardShortcutHandlerFireTime;

    /**
     * Setup runs only when topWindow is true and a body exists; otherwise no polling starts and no
     * browser handlers are installed.
     */
    public JWindow(boolean topWindow) {
	this.topWindow = topWindow;
	if (topWindow && (Document.get().getBody() != null)) {
	    bodyHeight = Document.get().getBody().getOffsetHeight();
	    bodyWidth = Document.get().getBody().getOffsetWidth();
	    dimensionsCallback = new IJSCallback() {

		@Override
		public void callBack() {
		    checkDimensions();
		}
	    };

	    // Handlers are attached after a 1000 ms delay, so events in the first second reach no
	    // listener.
	    JSContext.setJSTimeout(new IJSCallback() {

		@Override
		public void callBack() {
		    if (JSUtil.isMSIE) {
			setHandlersIE(Document.get());
		    } else {
			setHandlers(Document.get());
		    }
		}
	    }, 1000);

	    // Starts the polling loop; the size was just stored, so this first pass fires nothing
	    // unless the body changed in between.
	    checkDimensions();

	    // The body CSS class is set only when the parent window does not expose reinaHost.
	    if (isTopLevel()) {
		Document.get().getBody().setClassName(css().Body());
	    }

	}
    }

    /**
     * Evaluates to false when $wnd has a parent with a truthy reinaHost property, otherwise true.
     */
    private native boolean isTopLevel() /*-{
		    if ($wnd.parent) {
			if ($wnd.parent.reinaHost)
			    return 0;
		    }
		    
		    return 1;
    }-*/;

    /**
     * Registration state is simply the flag given to the constructor.
     */
    @Override
    public boolean isRegisteredWithParents() {

	return topWindow;
    }

    /**
     * Example: body 800x600 becomes 800x650; both sizes are stored, container_div is set to 650px,
     * and resize listeners fire with null event and target. An exception anywhere before the
     * rescheduling line is swallowed and ends the loop.
     */
    private void checkDimensions() {
	try {
	    BodyElement body = Document.get().getBody();

	    if ((bodyHeight != body.getOffsetHeight())
		    || (bodyWidth != body.getOffsetWidth())) {
		bodyHeight = body.getOffsetHeight();
		bodyWidth = body.getOffsetWidth();
		sizeChanged2();
		fireEventResize(null, null);
	    }

	    // Rescheduled on every pass, changed or not, so the check repeats every 500 ms.
	    JSContext.setJSTimeout(dimensionsCallback, 500);
	} catch (Exception e) {

	}
    }

    /**
     * Creates the top window on first call and returns the cached instance afterwards.
     */
    public static JWindow getTopLevelWindow() {
	if (topLevelWindow == null) {
	    topLevelWindow = new JWindow(true);

	}

	return topLevelWindow;
    }

    /**
     * Uses GWT's single-listener model: one EventListener on the target switches on the event type
     * and calls the matching fire method.
     */
    private void setHandlersIE(Object target) {
	DOM.setEventListener((com.google.gwt.user.client.Element) target,
		new EventListener() {

		    @Override
		    public void onBrowserEvent(Event event) {
			switch (event.getTypeInt()) {
			case Event.ONCLICK:
			    fireEventClick(event, (Node) event.getTarget());
			    break;
			case Event.ONMOUSEDOWN:
			    fireEventMouseDown(event, (Node) event.getTarget());
			    break;
			case Event.ONMOUSEUP:
			    fireEventMouseUp(event, (Node) event.getTarget());
			    break;
			case Event.ONMOUSEMOVE:
			    fireEventMouseMove(event, (Node) event.getTarget());
			    break;
			case Event.ONKEYDOWN:
			    fireEventKeyDown(event, (Node) event.getTarget());
			    break;
			case Event.ONKEYPRESS:
			    fireEventKeyPress(event, (Node) event.getTarget());
			    break;
			case Event.ONKEYUP:
			    fireEventKeyUp(event, (Node) event.getTarget());
			    break;
			default:
			    break;
			}
		    }
		});

	// Without sinking, the listener set above would not receive these events; KEYEVENTS covers
	// keydown, keyup and keypress.
	DOM.sinkEvents((com.google.gwt.user.client.Element) target,
		Event.ONCLICK | Event.ONMOUSEDOWN | Event.ONMOUSEUP
			| Event.ONMOUSEMOVE | Event.KEYEVENTS);

	IJSEventHandler onResize = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		checkDimensions();
		fireEventResize(event, target);
	    }
	};
	// On a real size change, resize listeners run twice: once with null arguments from
	// checkDimensions, then with the browser event here.
	setHandler2(Document.get().getBody(), "resize", onResize, false);
    }

    /**
     * Registers one adapter per event type on the target through setHandler2, passing the browser
     * event and target to the fire methods.
     */
    private void setHandlers(Node target) {
	IJSEventHandler onClick = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventClick(event, target);
	    }
	};
	setHandler2(target, "click", onClick, false);

	IJSEventHandler onMouseDown = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventMouseDown(event, target);
	    }
	};
	setHandler2(target, "mousedown", onMouseDown, false);

	IJSEventHandler onMouseUp = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventMouseUp(event, target);
	    }
	};
	setHandler2(target, "mouseup", onMouseUp, false);

	IJSEventHandler onMouseMove = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventMouseMove(event, target);
	    }
	};
	setHandler2(target, "mousemove", onMouseMove, false);

	IJSEventHandler onKeyDown = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventKeyDown(event, target);
	    }
	};
	setHandler2(target, "keydown", onKeyDown, false);

	IJSEventHandler onKeyPress = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventKeyPress(event, target);
	    }
	};
	setHandler2(target, "keypress", onKeyPress, false);

	IJSEventHandler onResize = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		checkDimensions();
		fireEventResize(event, target);
	    }
	};

	IJSEventHandler onKeyUp = new IJSEventHandler() {

	    @Override
	    public void handleEvent(Event event, Node target) {
		fireEventKeyUp(event, target);
	    }
	};
	setHandler2(target, "keyup", onKeyUp, false);
	// Resize is watched on the body, not the document; as in the MSIE path, dimensions are
	// rechecked before listeners fire.
	setHandler2(Document.get().getBody(), "resize", onResize, false);

    }

    /**
     * Assumes an element with id container_div exists. The previous content is unregistered before
     * the new one is registered and rendered into a string.
     */
    public void setContent(HTMLJsWidget content) {
	if (this.content != null) {
	    unRegisterChild(this.content);
	}
	this.content = content;
	registerChild(content);
	IHTMLJsBuilder builder = new HTMLBuilder();
	content.render(builder);

	if (!JSUtil.isMSIE) {
	    sizeChanged2();
	}

	// The markup is inserted only after rendering. Children are then told their size, because they
	// can measure themselves only once they are in the DOM.
	Document.get().getElementById("container_div").setInnerHTML(
		builder.toString());
	fireSizeChangedOnChildren();
    }

    /**
     * Attaches the widget's element directly. It does not register the widget as a child or change
     * the content field.
     */
    public void setWidget(Widget widget) {
	Document.get().getElementById("container_div").setInnerHTML("");
	Document.get().getElementById("container_div").appendChild(
		widget.getElement());
	fireSizeChangedOnChildren();
    }

    /**
     * Stretches container_div to the body's current offset height in pixels.
     */
    private void sizeChanged2() {
	Document.get().getElementById("container_div").getStyle().setHeight(
		Document.get().getBody().getOffsetHeight(), Style.Unit.PX);

    }

    /**
     * Null handlers are logged with a stack trace and dropped. Duplicates are allowed, so a
     * handler added twice runs twice per event, and one remove call drops only one occurrence.
     */
    public void addClickListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onClickListeners.add(eventHandler);
    }

    public void removeClickListener(IJSEventHandler eventHandler) {
	onClickListeners.remove(eventHandler);
    }

    /**
     * Public, unlike the other fire methods, so callers can trigger click listeners themselves.
     * Null entries are skipped.
     */
    public void fireEventClick(Event event, Node target) {
	List<IJSEventHandler> onClickListenersCopy = new ArrayList<IJSEventHandler>(
		onClickListeners);
	int size = onClickListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onClickListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addMouseDownListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onMouseDownListeners.add(eventHandler);
    }

    public void removeMouseDownListener(IJSEventHandler eventHandler) {
	onMouseDownListeners.remove(eventHandler);
    }

    /**
     * Same snapshot-and-dispatch pattern as fireEventClick; the key and resize fire methods below
     * follow it too.
     */
    private void fireEventMouseDown(Event event, Node target) {
	List<IJSEventHandler> onMouseDownListenersCopy = new ArrayList<IJSEventHandler>(
		onMouseDownListeners);
	int size = onMouseDownListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onMouseDownListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addMouseUpListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onMouseUpListeners.add(eventHandler);
    }

    public void removeMouseUpListener(IJSEventHandler eventHandler) {
	onMouseUpListeners.remove(eventHandler);
    }

    private void fireEventMouseUp(Event event, Node target) {
	List<IJSEventHandler> onMouseUpListenersCopy = new ArrayList<IJSEventHandler>(
		onMouseUpListeners);
	int size = onMouseUpListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onMouseUpListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addMouseMoveListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onMouseMoveListeners.add(eventHandler);
    }

    public void removeMouseMoveListener(IJSEventHandler eventHandler) {
	onMouseMoveListeners.remove(eventHandler);
    }

    private void fireEventMouseMove(Event event, Node target) {
	List<IJSEventHandler> onMouseMoveListenersCopy = new ArrayList<IJSEventHandler>(
		onMouseMoveListeners);
	int size = onMouseMoveListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onMouseMoveListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addKeyDownListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onKeyDownListeners.add(eventHandler);
    }

    public void removeKeyDownListener(IJSEventHandler eventHandler) {
	onKeyDownListeners.remove(eventHandler);
    }

    private void fireEventKeyDown(Event event, Node target) {
	List<IJSEventHandler> onKeyDownListenersCopy = new ArrayList<IJSEventHandler>(
		onKeyDownListeners);
	int size = onKeyDownListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onKeyDownListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addKeyUpListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onKeyUpListeners.add(eventHandler);
    }

    public void removeKeyUpListener(IJSEventHandler eventHandler) {
	onKeyUpListeners.remove(eventHandler);
    }

    private void fireEventKeyUp(Event event, Node target) {
	List<IJSEventHandler> onKeyUpListenersCopy = new ArrayList<IJSEventHandler>(
		onKeyUpListeners);
	int size = onKeyUpListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onKeyUpListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addKeyPressListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onKeyPressListeners.add(eventHandler);
    }

    public void removeKeyPressListener(IJSEventHandler eventHandler) {
	onKeyPressListeners.remove(eventHandler);
    }

    private void fireEventKeyPress(Event event, Node target) {
	List<IJSEventHandler> onKeyPressListenersCopy = new ArrayList<IJSEventHandler>(
		onKeyPressListeners);
	int size = onKeyPressListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onKeyPressListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    public void addResizeListener(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	onResizeListeners.add(eventHandler);
    }

    public void removeResizeListener(IJSEventHandler eventHandler) {
	onResizeListeners.remove(eventHandler);
    }

    private void fireEventResize(Event event, Node target) {
	List<IJSEventHandler> onResizeListenersCopy = new ArrayList<IJSEventHandler>(
		onResizeListeners);
	int size = onResizeListenersCopy.size();
	for (int i = 0; i < size; i++) {
	    IJSEventHandler listener = onResizeListenersCopy.get(i);
	    if (listener != null) {
		listener.handleEvent(event, target);
	    }
	}
    }

    /**
     * Counts include duplicate registrations.
     */
    public int getClickListenerCount() {
	return onClickListeners.size();
    }

    public int getMouseDownListenerCount() {
	return onMouseDownListeners.size();
    }

    public int getMouseUpListenerCount() {
	return onMouseUpListeners.size();
    }

    public int getMouseMoveListenerCount() {
	return onMouseMoveListeners.size();
    }

    public int getKeyDownListenerCount() {
	return onKeyDownListeners.size();
    }

    public int getKeyPressListenerCount() {
	return onKeyPressListeners.size();
    }

    public int getResizeListenerCount() {
	return onResizeListeners.size();
    }

    /**
     * The window's DOM element is the document body itself.
     */
    @Override
    public com.google.gwt.dom.client.Element getJDOM() {
	return Document.get().getBody();
    }

    /**
     * Class names come from JWindow.css through the bundle below.
     */
    public static interface CSS extends CssResource {
	public String ContainerDiv();

	public String Body();

	public String PopupDiv();

	public String Css();
    }

    protected static interface CssBundle extends ClientBundle {

	@Source("JWindow.css")
	public JWindow.CSS css();
    }

    /**
     * Emits no markup; window content is placed through setContent or setWidget instead.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {

    }

    @Override
    public void registerChild(IHTMLJsWidget child) {
	super.registerChild(child);
    }

    /**
     * Appends to the body directly, outside container_div.
     */
    public void addContent(Node object) {
	Document.get().getBody().appendChild(object);

    }

    /**
     * Portlet cleanup and clearing Localization.provider happen only if registerPortlet was ever
     * called. Emptying the body removes everything rendered into it.
     */
    protected void onUnload() {
	if (portlets != null) {
	    for (JSClientPortlet jsClientPortlet : portlets) {
		jsClientPortlet.cleanUp();
	    }
	    JSContext.deleteObject(Localization.provider);
	    Localization.provider = null;
	}

	if (content != null) {
	    unRegisterChild(content);
	}
	unRegisterChildren();
	content = null;
	Document.get().getBody().setInnerHTML("");

    }

    /**
     * Null is rejected and nothing is added while shortcuts are disabled. Because the adapter
     * listens to both keydown and keypress, one keystroke can reach it twice; the throttle in
     * fireKeyboardShortcutHandlers absorbs the second call.
     */
    public void addKeyboardShortcutHandler(IJSEventHandler eventHandler) {
	if (eventHandler == null) {
	    Logger.error("eventHandler is null: "
		    + JSContext.getStackTrace());
	    return;
	}
	if (disableKeyboardShortcuts) {
	    return;
	}
	keyboardShortcutHandlers.add(eventHandler);
	if (myKeyboardShortcutHandler == null) {
	    myKeyboardShortcutHandler = new IJSEventHandler() {

		@Override
		public void handleEvent(Event event, Node target) {
		    handleKeyboardShortcutEvent(event);
		}
	    };
	    addKeyDownListener(myKeyboardShortcutHandler);
	    addKeyPressListener(myKeyboardShortcutHandler);

	}
    }

    /**
     * When the last handler goes, the adapter is detached and nulled, so the next add installs a
     * fresh one.
     */
    public void removeKeyboardShortcutHandler(IJSEventHandler eventHandler) {
	keyboardShortcutHandlers.remove(eventHandler);
	if (keyboardShortcutHandlers.size() == 0) {
	    removeKeyDownListener(myKeyboardShortcutHandler);
	    removeKeyPressListener(myKeyboardShortcutHandler);
	    myKeyboardShortcutHandler = null;
	}
    }

    /**
     * Example: a keydown dispatch at t=1000 stores about 1000, and the keypress at t=1005 is
     * skipped because 1005 is not greater than 1300. Handlers receive a null target, and dispatch
     * stops after a handler that stops propagation.
     */
    private void fireKeyboardShortcutHandlers(Event event) {
	if (disableKeyboardShortcuts) {
	    return;
	}
	if ((Duration.currentTimeMillis() > lastKeyboardShortcutHandlerFireTime
		+ 300)) {
	    List<IJSEventHandler> keyboardShortcutHandlersCopy = new ArrayList<IJSEventHandler>(
		    keyboardShortcutHandlers);
	    int size = keyboardShortcutHandlersCopy.size();
	    for (int i = 0; i < size; i++) {
		IJSEventHandler listener = keyboardShortcutHandlersCopy.get(i);
		if (listener != null) {
		    listener.handleEvent(event, null);

		}
		// A failing propagation check is ignored and the loop continues with the next handler.
		try {
		    if (JSUtil.hasEventStoppedPropagation(event)) {
			break;
		    }
		} catch (Exception e) {

		}

	    }
	    // The timestamp is taken after all handlers ran, so the 300 ms window counts from the end
	    // of dispatch.
	    lastKeyboardShortcutHandlerFireTime = Duration.currentTimeMillis();
	}

    }

    /**
     * Pressing Shift, Ctrl or Alt alone (codes KEY_SHIFT..KEY_ALT), or code 91, never dispatches.
     * Other keys pass only with a modifier held or when they are an arrow key. Example: Ctrl+S has
     * code 83, outside the range, with ctrl set, so it passes; a plain letter does not.
     */
    public void handleKeyboardShortcutEvent(Event event) {
	if (disableKeyboardShortcuts) {
	    return;
	}
	// 91 is the left Windows / Meta key
	if (((event.getKeyCode() < KeyCodes.KEY_SHIFT) || (event.getKeyCode() > KeyCodes.KEY_ALT))
		&& (event.getKeyCode() != 91)
		&& (event.getAltKey() || event.getShiftKey()
			|| event.getCtrlKey() || event.getMetaKey()
			|| (event.getKeyCode() == KeyCodes.KEY_LEFT)
			|| (event.getKeyCode() == KeyCodes.KEY_UP)
			|| (event.getKeyCode() == KeyCodes.KEY_RIGHT) || (event
			.getKeyCode() == KeyCodes.KEY_DOWN))) {
	    // On Firefox, an Enter keydown is not dispatched; the keypress for the same key can still
	    // be.
	    if (!JSUtil.isFF
		    || ((event.getKeyCode() != KeyCodes.KEY_ENTER) || !"keydown"
			    .equals(event.getType()))) {
		fireKeyboardShortcutHandlers(event);
	    }

	}

    }

    /**
     * Portlets are kept for cleanup in onUnload; the list is created on first use and allows
     * duplicates.
     */
    public void registerPortlet(JSClientPortlet portlet) {
	if (portlets == null) {
	    portlets = new ArrayList<JSClientPortlet>();
	}
	portlets.add(portlet);

    }
}
