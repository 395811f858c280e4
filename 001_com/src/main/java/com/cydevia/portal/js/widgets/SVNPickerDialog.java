/*
 * Shows a browser for picking a Subversion location in a 700 by 500 popup whose content is a frame
 * loading the picker page, optionally limited to directories. The picked URL comes back as a
 * client message on the "svn_picker" channel. show subscribes to that channel, and the subscriber
 * closes the dialog and hands the URL to the caller's callback. close or unregistration removes
 * the subscription, and the subscribed flag keeps subscribe and unsubscribe paired across repeated
 * show and close calls.
 */
package com.cydevia.portal.js.widgets;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.shared.localization.Localization;

public class SVNPickerDialog extends HTMLJsContainerWidget {
    public interface ICallback {
        void callback(String url);
    }

    private JSPopupWindow popupWindow = new JSPopupWindow(Localization.getString("dialog.svnPicker"));
    private JFrame frame;
    private JSClientMessageHandler.ISubscriber<String> subscriber;
    private boolean subscribed;

    public SVNPickerDialog(final ICallback callback, boolean onlyDirectories) {
        popupWindow.setWidth(700);
        popupWindow.setHeight(500);
        registerChild(popupWindow);
        frame = new JFrame("svn_picker", "/cydevia/svnwebclient/pickerDirectoryContent.jsp" +
                ((onlyDirectories) ? "?onlyDirectories=true" : ""), null);
        subscriber = new JSClientMessageHandler.ISubscriber<String>() {
            @Override
            public void message(String url) {
                // Closing first unsubscribes, so the caller's callback runs after the listener has
                // been removed from the channel.
                SVNPickerDialog.this.close();
                callback.callback(url);
            }
        };
    }

    @Override
    public void render(IHTMLJsBuilder b) {
    }

    public void show() {
        popupWindow.setContent(frame);
        popupWindow.show();
        if (!subscribed) {
            JSClientMessageHandler.getInstance().subscribe("svn_picker", subscriber);
            subscribed = true;
        }
    }

    public void close() {
        popupWindow.close();
        // Swapping in an empty container takes the frame out of the popup, and show puts the frame
        // back before each display.
        popupWindow.setContent(new HTMLContainer());
        unsubsribe();
    }

    private void unsubsribe() {
        if (subscribed) {
            JSClientMessageHandler.getInstance().unsubscribe("svn_picker", subscriber);
            subscribed = false;
        }
    }

    @Override
    public void unregistered() {
        super.unregistered();
        unsubsribe();
    }

}
