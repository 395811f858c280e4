/*
 * Throttles one handler's events so that calls to HTMLJsWidget.handleEvent2 are spaced by a delay
 * based on how long the previous call took. handleEvent keeps only the latest event and its
 * arguments, overwriting earlier ones. It then handles the event at once or marks it pending.
 * handleEvent2 decides whether to fire now or after a timeout. fireHandler runs the call, times
 * it, and re-enters handleEvent2 if events arrived meanwhile. The pending and handleInProgress
 * flags are shared by these paths and by a self-rearming timer that removes the instance once both
 * flags are clear.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.Duration;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;

public final class JSDelayedHandler {
    private Event lastEvent;
    private String lastWidgetPath;
    private String lastHandlerId;
    private Node lastTarget;

    private boolean pending;
    private boolean handleInProgress;
    /**
     * Zero until the first fireHandler completes; handleEvent2 uses that to fire the very first
     * event at once.
     */
    private double lastHandleEndTime;
    /**
     * Duration in ms of the last call that returned normally; -1 means none has been measured yet.
     */
    private int lastHandleTime = -1;
    private String handlerId;

    private static final int DELAY_TIME = 300;
    private static final int HALF_DELAY_TIME = 150;
    private static final int REMOVE_TIMEOUT = 3000;

    public JSDelayedHandler(String handlerId) {
        this.handlerId = handlerId;
    }

    public void handleEvent(Event event, String widgetPath, String handlerId, Node target) {
        this.lastEvent = event;
        this.lastWidgetPath = widgetPath;
        this.lastHandlerId = handlerId;
        this.lastTarget = target;

        // While a call runs or one is queued, only the stored arguments change, so a burst of
        // events collapses into one call with the newest arguments.
        if (handleInProgress || pending) {
            pending = true;
        } else {
            handleEvent2();
        }
    }

    private void handleEvent2() {
        if (lastHandleEndTime == 0) {
            fireHandler();
            setUpRemoveTimeout();
        } else {
            // events arriving too soon after the last handling are postponed
            if (!(Duration.currentTimeMillis() - lastHandleEndTime > getDelayTime())) {
                pending = true;
                JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Skips firing if another handling already cleared pending before the
                        // timeout ran.
                        if (pending) {
                            JSDelayedHandler.this.fireHandler();
                        }
                    }
                }, getDelayTime());
                return;
            }
            fireHandler();
        }
    }

    private int getDelayTime() {
        if (lastHandleTime < 0) {
            return DELAY_TIME;
        }

        if (lastHandleTime < HALF_DELAY_TIME) {
            return DELAY_TIME;
        }

        // Example: a 200 ms call gives a 500 ms delay, while a 100 ms call gives the flat 300.
        return lastHandleTime + DELAY_TIME;
    }

    private void setUpRemoveTimeout() {
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                if (!pending && !handleInProgress) {
                    remove();
                } else {
                    // Checks again every 3000 ms until the handler is idle.
                    setUpRemoveTimeout();
                }
            }
        }, REMOVE_TIMEOUT);
    }

    private void remove() {
        HTMLJsWidget.removeDelayedHandler(handlerId);
    }

    private void fireHandler() {
        try {
            // pending is cleared before the call, so events arriving during it set it again and
            // are handled from the finally block.
            handleInProgress = true;
            pending = false;
            double lastHandleStartTime = Duration.currentTimeMillis();
            HTMLJsWidget.handleEvent2(lastEvent, lastWidgetPath, lastHandlerId, lastTarget);
            lastHandleTime = (int) (Duration.currentTimeMillis() - lastHandleStartTime);
        } finally {
            lastHandleEndTime = Duration.currentTimeMillis();
            handleInProgress = false;
            if (pending) {
                handleEvent2();
            }
        }
    }
}
