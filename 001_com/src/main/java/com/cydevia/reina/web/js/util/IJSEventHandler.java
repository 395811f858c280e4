package com.cydevia.reina.web.js.util;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;

/**
 * Functional interface for handling an event.
 */
public interface IJSEventHandler {
    /** Mouse click */
    String EVT_CLICK = "click";

    /** Mouse double click */
    String EVT_DBLCLICK = "dblclick";

    /** Mouse over */
    String EVT_MOUSEOVER = "mouseover";

    /** Mouse out */
    String EVT_MOUSEOUT = "mouseout";

    /** Mouse down */
    String EVT_MOUSEDOWN = "mousedown";

    /** Mouse up */
    String EVT_MOUSEUP = "mouseup";

    /** Mouse moves */
    String EVT_MOUSEMOVE = "mousemove";

    /**
     * Constants hold the DOM event names without the "on" prefix, ready for addEventListener.
     */
    String EVT_MOUSEIN = "mousein";

    /** Input control change */
    String EVT_CHANGE = "change";

    /** Resizing */
    String EVT_RESIZE = "resize";

    /** window loaded */
    String EVT_LOAD = "load";

    String EVT_CONTEXTMENU = "contextmenu";

    String EVT_SELECTSTART = "selectstart";

    String EVT_KEYPRESS = "keypress";
    String EVT_KEYDOWN = "keydown";
    String EVT_KEYUP = "keyup";

    /** Control gets focus */
    String EVT_FOCUS = "focus";

    /** Control loses focus */
    String EVT_BLUR = "blur";

    String EVT_SCROLL = "scroll";

    String EVT_PASTE = "paste";

    /** Enter keycode */
    int KEY_ENTER = 13;

    /**
     * Callback for handling an event.
     * 
     * @param evt
     *            JS event object
     * @param node
     *            DOM node that generated this event
     */
    void handleEvent(Event evt, Node node);
}
