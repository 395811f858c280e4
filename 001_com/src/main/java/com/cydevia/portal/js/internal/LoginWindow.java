/*
 * Shows the login prompt and, once the login ends, sends the success report after a short delay.
 * show() first publishes a global JavaScript hook for loginSucessfull. If the login is in the
 * workbench area, show() starts polling. Otherwise it builds a resizable popup, sized from the
 * shared config, that holds an iframe. The ignoreClose flag decides whether closing the popup
 * counts as a cancel. The callback field also acts as a guard, so only one poll loop runs at a
 * time.
 */
package com.cydevia.portal.js.internal;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.SharedConfigProperties;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;

/**
 * Coordinates the login prompt, shown either as a popup holding an iframe or inside the workbench
 * area, and reports success or cancel through CydeviaRPCRB. All state is static, so only one
 * login is tracked at a time.
 */
public class LoginWindow {

    public static JSPopupWindow popupWindow;
    private static IJSCallback callback;
    private static boolean ignoreClose;

    public static void loginDisplayedInWA() {

        // closing the popup must not cancel the login
        ignoreClose = true;

        // remove popup
        if (popupWindow != null) {
            popupWindow.close();
            JWindow.getTopLevelWindow().unRegisterChild(popupWindow);
            popupWindow = null;
        }

        // register callback
        if (callback == null) {
            callback = new IJSCallback() {
                public void callBack() {
                    checkLoginStillInWA();
                }
            };
            JSContext.setJSTimeout(callback, 1000);
        }
    }

    /**
     * Reschedules the same callback while the login stays in the workbench area. Once it is gone,
     * it clears callback so a later login can start a new loop, then reports success.
     */
    protected static void checkLoginStillInWA() {
        if (Workbench.getInstance().isLoginDisplayedInWA()) {
            JSContext.setJSTimeout(callback, 1000);
        } else {
            callback = null;
            loginSucessfull();
        }
    }

    public static void show() {
        publishFunction();
        // Reset so that a user closing the new popup counts as a cancel again.
        ignoreClose = false;

        if (Workbench.getInstance().isLoginDisplayedInWA()) {
            loginDisplayedInWA();
            return;
        }

        // Unregisters a popup left from an earlier show, so only the new one stays registered with
        // the top-level window.
        if (popupWindow != null) {
            JWindow.getTopLevelWindow().unRegisterChild(popupWindow);
        }
        popupWindow = new JSPopupWindow(null);
        popupWindow.setResizeable(true);

        SharedConfigProperties config = ClientUiContext.getInstance().config();
        popupWindow.setWidth(config.internalLoginWidth());
        popupWindow.setHeight(config.internalLoginHeight());

        popupWindow.setCloseCallback(new IJSCallback() {
            public void callBack() {
                if (popupWindow != null) {
                    JWindow.getTopLevelWindow().unRegisterChild(popupWindow);
                    popupWindow = null;
                }
                // A close caused by loginSucessfull or loginDisplayedInWA reports nothing, because
                // both set ignoreClose before closing.
                if (!ignoreClose) {
                    CydeviaRPCRB.loginCanceled();
                }
            }
        });

        JWindow.getTopLevelWindow().registerChild(popupWindow);
        JFrame iframe = new JFrame(null, "/cydevia/internal-login/internal_login_success.jsp",
                null);
        popupWindow.setContent(iframe);
        popupWindow.show();

    }

    /**
     * Exposes loginSucessfull as a global function on the host window, so JavaScript in the page
     * can end the login.
     */
    private static native void publishFunction()/*-{
    	$wnd.loginSucessfull = function() {
    		@com.cydevia.portal.js.internal.LoginWindow::loginSucessfull()();
    	};
    }-*/;

    public static void loginSucessfull() {
        // Set before close() so that the close callback does not report a cancel.
        ignoreClose = true;
        if (popupWindow != null) {
            popupWindow.close();
            JWindow.getTopLevelWindow().unRegisterChild(popupWindow);
            popupWindow = null;
        }
        JSContext.setJSTimeout(new IJSCallback() {
            public void callBack() {
                CydeviaRPCRB.loginSucessfull();
            }
        }, 100);
    }

}
