/*
 * Dialog box that runs an optional callback when Escape is pressed while its native-event preview
 * is active, then lets DialogBox apply its own preview handling.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.DialogBox;
import com.cydevia.reina.web.js.util.IJSCallback;

/**
 * DialogBox with callback on ESC button pressing
  */

public class CydeviaDialogBox extends DialogBox {

    /** Callback on ESC button pressing */
    private IJSCallback escCallback;

    public CydeviaDialogBox(final boolean autoHide, final boolean modal) {
        super(autoHide, modal);
    }

    public void setEscCallback(final IJSCallback escCallback) {
        this.escCallback = escCallback;
    }

    /**
     * When dialog opened ESC button pressing is received
     */
    @Override
    protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {

        // Only keydown is checked, so one Escape press fires the callback once. The callback runs
        // before super, and the dialog is not hidden here.
        if ((escCallback != null) && (event.getTypeInt() == Event.ONKEYDOWN)) {
            final NativeEvent nativeEvent = event.getNativeEvent();
            if (nativeEvent.getKeyCode() == KeyCodes.KEY_ESCAPE) {
                escCallback.callBack();
            }
        }

        super.onPreviewNativeEvent(event);
    }

    @Override
    public Element getGlassElement() {
        return super.getGlassElement();
    }

}
