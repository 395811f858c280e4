/*
 * Holds one static callback and, for errors whose message names the rangy-core script, shows a
 * dialog built from it. setCallback replaces the current callback. clearCallback removes it only
 * when the same instance is still set, so an owner that was already replaced cannot clear its
 * successor.
 */
package com.cydevia.portal.js.internal;

import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

public class RangyErrorHandler {

    private static RangyErrorCallback callback;

    public static void setCallback(RangyErrorCallback callback) {
        RangyErrorHandler.callback = callback;
    }

    public static void clearCallback(RangyErrorCallback callback) {
        if (RangyErrorHandler.callback == callback) {
            RangyErrorHandler.callback = null;
        }
    }

    /**
     * Returns true only after showing the dialog. It returns false when no callback is set, the
     * message is null, or the message does not contain the script path, leaving the error to the
     * caller.
     */
    public static boolean handle(Throwable error) {
        String message = error.getMessage();
        if (callback != null && message != null && message.contains("/cydevia/ria/javascript/rangy/rangy-core.js")) {
            final Throwable finalError = error;
            // The dialog shows the callback's HTML message, plus a link that passes the original
            // error to JSErrorDialog for a report.
            EasyDialog.Dialog dialog = EasyDialog.custom().title(Localization.getString("dialog.rangy.title"))
                    .image("/cydevia/ria/images/dialogs/sorry_bear.png").html(callback.getMessage())
                    .linkAction(Localization.getString("dialog.rangy.sendUsReport"), new IJSCallback() {
                        public void callBack() {
                            JSErrorDialog.getInstance().handleError(finalError, true);
                        }
                    }, true).text(".");
            // The green save button is added before the reload button, and only when the callback
            // asks for it.
            if (callback.showSaveButton()) {
                dialog.buttonGreen(callback.getSaveButtonLabel(), null, new IJSCallback() {
                    public void callBack() {
                        callback.save();
                    }
                }, true);
            }
            dialog
                    .button(Localization.getString("dialog.rangy.reload"), null, new IJSCallback() {
                        public void callBack() {
                            callback.reload();

                        }
                    }, true).show();
            return true;
        }
        return false;
    }
}
