/*
 * Base widget that routes DOM events from rendered HTML back to Java handlers. Each widget has an
 * id unique within the page, a slash-separated path built from its ancestors' ids, and a map from
 * handler ids to handlers. Markup names a handler by its path and id. A global handleEvent
 * function published on the window receives these calls, turns the path into a list and starts
 * dispatch at the top-level widget, which walks down to the owner. Handlers set directly on DOM
 * nodes are tracked so unregistered can clear them. A keyboard shortcut handler is attached to the
 * top-level window only while the widget is registered.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTMLJsWidget extends JWidget implements IHTMLJsWidget {
    private Map<String, IJSEventHandler> handlers;
    protected IHTMLJsWidget parent;
    /**
     * Class name plus the page-wide counter; class names contain no slash, so paths split cleanly
     * into ids.
     */
    protected String widgetId = getClass().getName() + idGen++;
    protected String path;
    /**
     * DOM nodes on which this widget set on-event properties, with the property names for each
     * node, so unregistered can null them.
     */
    protected Map<Node, Set<String>> domHandlers;

    private IJSEventHandler keyboardShortcutHandler;

    /**
     * Shared by widget ids and handler ids, so neither kind of id repeats within the page.
     */
    private static int idGen;

    /**
     * Returns null for a null handler. Ids are the event type plus the counter, e.g. "click12";
     * the reference carries the owner, the id and the delayed flag, for markup or setHandler.
     */
    protected final HandlerReference registerEventHandler(String eventType, IJSEventHandler handler, boolean delayed) {
        if (handler == null) {
            return null;
        }
        String id = eventType + idGen++;
        if (handlers == null) {
            handlers = new HashMap<String, IJSEventHandler>();
        }
        handlers.put(id, handler);
        return new HandlerReference(eventType, this, id, delayed);
    }

    protected void unregisterEventHandler(String referenceId) {
        if (handlers != null) {
            handlers.remove(referenceId);
        }
    }

    protected void unregisterEventHandlers(Collection<HandlerReference> col) {
        if (handlers != null) {
            for (HandlerReference handlerReference : col) {
                if (handlerReference != null) {
                    handlers.remove(handlerReference.__hr_id);
                }
            }
        }
    }

    protected void clearEventHandlers() {
        if (handlers != null) {
            handlers = null;
        }
    }

    /**
     * Runs the handler registered under handlerId on this widget only; the path is not used here.
     */
    public boolean handleEvent(Event event, List<String> widgetPath, String handlerId, Node target) {
        if (handlers != null) {
            IJSEventHandler handler = handlers.get(handlerId);
            if (handler != null) {
                handler.handleEvent(event, target);
                return true;
            }
        }
        return false;
    }

    /**
     * Builders passed to these widgets must be IHTMLJsBuilder instances, or the cast fails.
     */
    public final void render(IHTMLBuilder builder) {
        render((IHTMLJsBuilder) builder);
    }

    public void sizeChanged() {
    }

    public IHTMLJsWidget getParent() {
        return parent;
    }

    public void setParent(IHTMLJsWidget parent) {
        this.parent = parent;
        // The cached path depends on the parent, so it is cleared and rebuilt on the next getPath.
        path = null;
    }

    public int countDeepChildren() {
        return 0;
    }

    public String getPath() {
        // Built once and cached: the parent's path, a slash, then this id, e.g. root A1 with child
        // B2 gives A1/B2.
        if (path == null) {
            path = ""; //$NON-NLS-1$
            if (parent != null) {
                path = parent.getPath() + "/"; //$NON-NLS-1$
            }
            path += widgetId;
        }
        return path;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public void registered() {
        // The shortcut handler is attached only while registered; setKeyboardShortcutHandler
        // covers changes made while already registered.
        if (keyboardShortcutHandler != null) {
            JWindow.getTopLevelWindow().addKeyboardShortcutHandler(keyboardShortcutHandler);
        }
    }

    public void unregistered() {
        if (domHandlers != null) {
            // Nulls every on-event property this widget set, so old DOM nodes no longer call back
            // into it.
            for (Iterator<Node> iterator = domHandlers.keySet().iterator(); iterator.hasNext();) {
                Node jdom = iterator.next();
                Set<String> names = domHandlers.get(jdom);
                for (String next : names) {
                    removeHandler(jdom, next);
                }
            }
        }

        if (keyboardShortcutHandler != null) {
            JWindow.getTopLevelWindow().removeKeyboardShortcutHandler(keyboardShortcutHandler);
        }
        path = null;
    }

    protected void setKeyboardShortcutHandler(IJSEventHandler handler) {
        if (keyboardShortcutHandler != null) {
            JWindow.getTopLevelWindow().removeKeyboardShortcutHandler(keyboardShortcutHandler);
        }
        keyboardShortcutHandler = handler;
        if (keyboardShortcutHandler != null) {
            if (isRegisteredWithParents()) {
                JWindow.getTopLevelWindow().addKeyboardShortcutHandler(keyboardShortcutHandler);
            }
        }
    }

    @Override
    public boolean isRegisteredWithParents() {
        // A widget with no parent counts as unregistered unless a subclass overrides this, so the
        // answer comes from the topmost ancestor.
        if (parent != null) {
            return parent.isRegisteredWithParents();
        }
        return false;
    }

    @Deprecated
    protected HandlerReference setHandler2(Node domNode, final String evType, final IJSEventHandler handler,
            boolean delayed) {
        HandlerReference reference = registerEventHandler(evType, handler, delayed);
        setHandler(domNode, evType, reference, delayed);
        return reference;
    }

    protected void setHandler(Node jdom, final String evType, HandlerReference reference, boolean delayed) {
        if (jdom == null) {
            Logger.logStackTrace("jdom == null");  //$NON-NLS-1$
        } else {
            // Event type click becomes the property onclick.
            String methodName = "on" + evType; //$NON-NLS-1$
            Set<String> handlerNames = null;
            if (domHandlers != null) {
                handlerNames = domHandlers.get(jdom);
            }
            // A null reference removes the property and its tracking entry, dropping the node's
            // set and then the whole map once each becomes empty.
            if (reference == null) {
                if (handlerNames != null) {
                    handlerNames.remove(methodName);
                    if (handlerNames.size() == 0) {
                        domHandlers.remove(jdom);
                    }
                    if (domHandlers.size() == 0) {
                        domHandlers = null;
                    }
                }
                removeHandler(jdom, methodName);
            } else {
                if (handlerNames == null) {
                    handlerNames = new HashSet<String>();
                    if (domHandlers == null) {
                        domHandlers = new HashMap<Node, Set<String>>();
                    }
                    domHandlers.put(jdom, handlerNames);
                }
                handlerNames.add(methodName);
                // The node property is bound to the owning widget's path as it is now; a later
                // change of parent does not update the bound path.
                setHandler2(jdom, methodName, reference.__hr_widget.getPath(), reference.__hr_id, delayed);
            }
        }
    }

    /**
     * Binds a closure that forwards the DOM event, plus the fixed path, id and delayed flag, to
     * the static dispatcher.
     */
    private native void setHandler2(Node node, String eventName, String widgetPath, String handlerId, boolean delayed) /*-{
        node[eventName] = function(e) {
            return @com.cydevia.reina.web.js.widgets.HTMLJsWidget::handleEvent(Lcom/google/gwt/user/client/Event;Ljava/lang/String;Ljava/lang/String;Z)(e, widgetPath, handlerId, delayed);
        };
    }-*/;

    private native void removeHandler(Node jdom, String methodName) /*-{
        jdom[methodName] = null;
    }-*/;

    private static IHTMLJsWidget topLevelWidget;

    /**
     * Publishes the static dispatcher as the page's handleEvent, which the rendered markup's inline
     * handlers call (onclick="return handleEvent(event, '<widget path>', '<handler id>', false)").
     */
    private static native void publishEventHandler2() /*-{
        $wnd.handleEvent = function(e, widgetPath, handlerId, delayed) {
            return @com.cydevia.reina.web.js.widgets.HTMLJsWidget::handleEvent(Lcom/google/gwt/user/client/Event;Ljava/lang/String;Ljava/lang/String;Z)(e, widgetPath, handlerId, delayed);
        };
    }-*/;

    /**
     * Must run before any rendered handler fires; until then the dispatcher returns true and does
     * nothing.
     */
    public static void publishEventHandler(IHTMLJsWidget topLevelWidget) {
        HTMLJsWidget.topLevelWidget = topLevelWidget;
        publishEventHandler2();
    }

    protected static boolean handleEvent(Event event, String widgetPath, String handlerId, boolean delayed) {
        if (topLevelWidget == null) {
            return true;
        }
        if (event == null) {
            // Inline handlers may pass no event, so the current one is used.
            event = Event.getCurrentEvent();
        }
        if (event != null) {
            Element target = null;
            EventTarget eventTarget = event.getEventTarget();
            if(Element.is(eventTarget)) target = Element.as(eventTarget);
            if (target != null) {
                // A text node as target is replaced by its parent element.
                if (target.getNodeType() == Node.TEXT_NODE) {
                    target = target.getParentElement();
                }
            }
            handleEvent(event, widgetPath, handlerId, target, delayed);
            // Returning false from an inline on-event handler cancels the browser's default
            // action; that happens only when a handler stopped propagation.
            if (JSUtil.hasEventStoppedPropagation(event)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, JSDelayedHandler> delayedHandlers = new HashMap<String, JSDelayedHandler>();
    private static String lastHandlerId;
    private static JSDelayedHandler lastHandler;

    private static boolean handleEvent(Event event, String widgetPath, String handlerId, Element target, boolean delayed) {
        // Delayed events go through one JSDelayedHandler per handler id, created on first use and
        // kept until removeDelayedHandler; the last one used is cached so repeated events skip the
        // map lookup.
        if (delayed) {
            JSDelayedHandler delayedHandler = lastHandler;
            if (!JSSharedUtil.areEqual(lastHandlerId, handlerId)) {
                delayedHandler = delayedHandlers.get(handlerId);
            }
            if (delayedHandler == null) {
                delayedHandler = new JSDelayedHandler(handlerId);
                delayedHandlers.put(handlerId, delayedHandler);
            }
            lastHandlerId = handlerId;
            lastHandler = delayedHandler;
            delayedHandler.handleEvent(event, widgetPath, handlerId, target);
        } else {
            // Immediate events return the dispatch result; delayed ones always report true.
            return handleEvent2(event, widgetPath, handlerId, target);
        }
        return true;
    }

    public static void removeDelayedHandler(String handlerId) {
        delayedHandlers.remove(handlerId);
        // Also clears the cache when it holds the removed handler, so the next delayed event for
        // that id creates a new one.
        if (handlerId != null && handlerId.equals(lastHandlerId)) {
            lastHandlerId = null;
            lastHandler = null;
        }
    }

    public static boolean handleEvent2(Event event, String widgetPath, String handlerId, Node target) {
        if (topLevelWidget == null) {
            return false;
        }

        List<String> list = null;
        // Path A1/B2 becomes the mutable list [A1, B2], which containers shorten as they dispatch;
        // a null or empty path gives null, which sends the id to the top-level widget's own
        // handlers.
        if (widgetPath != null && widgetPath.length() > 0) {
            String[] array = widgetPath.split("/"); //$NON-NLS-1$
            list = new ArrayList<String>(Arrays.asList(array));
        }
        boolean result = topLevelWidget.handleEvent(event, list, handlerId, target);
        return result;
    }
}
