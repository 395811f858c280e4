/*
 * Text box that runs optional callbacks after paste and key-up events, on top of normal TextBox
 * behavior. The constructor sinks both events so that onBrowserEvent receives them.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextBox;
import com.cydevia.reina.web.js.util.IJSCallback;

import org.jetbrains.annotations.NotNull;

public class CydeviaTextBox extends TextBox {

    private IJSCallback afterPasteCallback;
    private IJSCallback onKeyUpCallback;

    public CydeviaTextBox() {
        init();
        sinkEvents(Event.ONPASTE);
        sinkEvents(Event.ONKEYUP);
    }

    private void init() {
        setStylePrimaryName("cydevia-TextBox");
    }

    @Override
    public void onBrowserEvent(final Event event) {
        // The base handling runs first, so regular handlers see the event before any callback is
        // queued.
        super.onBrowserEvent(event);

        if ((afterPasteCallback != null) && (event.getTypeInt() == Event.ONPASTE)) {
            // Deferring runs the callback after the browser finishes handling the paste, so the
            // pasted text is already in the box when the callback reads it.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    afterPasteCallback.callBack();
                }
            });
        }

        // Unset callbacks are skipped, which makes both optional. Each key-up queues one deferred
        // call.
        if ((onKeyUpCallback != null) && (event.getTypeInt() == Event.ONKEYUP)) {
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                public void execute() {
                    onKeyUpCallback.callBack();
                }
            });
        }

    }

    public void setAfterPasteCallback(final IJSCallback callback) {
        this.afterPasteCallback = callback;
    }

    /**
     * This callback fires on every key up event occurred in this text box
     *
     * @param onKeyUpCallback signals every time to listeners; can't be {@code null}
     */
    public void setOnKeyUpCallback(@NotNull final IJSCallback onKeyUpCallback) {
        this.onKeyUpCallback = onKeyUpCallback;
    }
}
