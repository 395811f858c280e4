package com.cydevia.reina.web.js.util;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;

/**
 * Attaches native handlers to DOM nodes and routes them through JSContext.onHandlerInternal.
 */
public class EventHandlerManager
{

    public interface IEventHandler
    {
        boolean handle(NativeEvent evt);
    }

    public static final String ONPASTE = "onpaste";
    public static final String ONCOPY = "oncopy";

    /**
     * Only the first handler set on a node is kept; later calls with other handlers or event codes
     * just overwrite the data and client name, so the one-time binding is never replaced.
     */
    public static native void setEventHandler(Node node, String eventCode, IEventHandler handler, Object data, String clientName) /*-{
        var debugClientName = clientName || "JSContext__Anonymous";
        $wnd.Widget._handleEvent = function(event, node) {
            var event = event || top.event;
            if (!event)
                return;
            if (node._data) {
                event['_data'] = node._data;
            }
            return node._handler(event);
        }

        if (!node['_handler']) {
            node._handler = function(event) {
                return JSContext.onHandlerInternal(node, handler, event);
            };
            if (!JSUtil.isIE) {
                node.addEventListener(eventCode.replace("on", ""), node._handler, false);
                node.eventCode = eventCode.replace("on", "");
            }
        }
        node['_data'] = data;
        node['_client'] = debugClientName;
    }-*/;

    /**
     * 
     * @param node
     * @param eventName event name, dont need 'on' prefix
     * @param handler
     * @param clientName
     */
    public static native void addEventListener(Node node, String eventName, IEventHandler handler,
            String clientName) /*-{
        var debugClientName = clientName || "JSContext__Anonymous";
        function handle(event) {
            return JSContext.onHandlerInternal(node, handler, event);
        }

        if (node.addEventListener) { // standard way
            node.addEventListener(eventName, handle, false);
        } else { // IE
            node.attachEvent('on' + eventName, handle);
        }
    }-*/;

    /**
     * Only an explicit false counts as a blocked default; undefined gives true.
     */
    public static native boolean getEventReturnValue(NativeEvent evt)/*-{
    // in IE returnValue == false means do not fire-up default behaviour?
    return evt.returnValue != false;
    }-*/;
}
