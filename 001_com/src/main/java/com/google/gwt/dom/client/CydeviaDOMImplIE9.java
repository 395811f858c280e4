package com.google.gwt.dom.client;

public class CydeviaDOMImplIE9 extends DOMImplIE9 {
    public CydeviaDOMImplIE9() {
    }

    /**
     * A truthy returnValueNoDerefWarning flag suppresses exactly one preventDefault call and is
     * cleared, so the next call behaves normally.
     */
    public native void eventPreventDefault(NativeEvent evt) /*-{
        if (evt.returnValueNoDerefWarning) {
            evt.returnValueNoDerefWarning = false;
        } else {
            evt.preventDefault();
        }
    }-*/;

    /**
     * Same one-shot rule for stopPropagation, keyed on cancelBubbleNoDerefWarning.
     */
    public native void eventStopPropagation(NativeEvent evt) /*-{
        if (evt.cancelBubbleNoDerefWarning) {
            evt.cancelBubbleNoDerefWarning = false;
        } else {
            evt.stopPropagation();
        }
    }-*/;

    /**
     * A stored targetNoDerefWarning overrides evt.target once, then is nulled so later calls fall
     * back to evt.target.
     */
    public native EventTarget eventGetTarget(NativeEvent evt) /*-{
        var target;
        if (evt.targetNoDerefWarning) {
            target = evt.targetNoDerefWarning;
            evt.targetNoDerefWarning = null;
        } else {
            target = evt.target;
        }
        return target;
    }-*/;
}
