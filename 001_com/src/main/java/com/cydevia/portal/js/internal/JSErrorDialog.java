/*
 * Shows uncaught client errors in a single popup window. setupErrorhandler installs a GWT
 * uncaught-exception handler and exposes a page-level JSErrorHandler function. The handler adds
 * the names of registered JavaScript functions from the caller chain to the Java stack trace and
 * then calls handleError. handleError either keeps the error silently or builds a new popup and
 * opens it. While one error popup is shown, later errors are only logged.
 */
package com.cydevia.portal.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.client.debug.FunctionRegistry;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSErrorDialog {
    /**
     * Created lazily by getInstance. All error display goes through this one object.
     */
    private static JSErrorDialog instance;

    private JSPopupWindow pWindow;

    private JSErrorDialogPage errorDialogPage;

    /**
     * Holds the most recent error that was kept back instead of shown.
     */
    private Throwable lastError;

    /**
     * Static so handleOnError can drop a message identical to the one it logged just before.
     */
    private static String lastHandledMessage;

    private JSErrorDialog() {
    }

    /**
     * The previous popup is unregistered before a new one is built, so each error creates a fresh
     * window and old ones do not pile up as children of the top-level window. The page's close
     * callback closes this window.
     */
    private void init() {
        if (pWindow != null) {
            JWindow.getTopLevelWindow().unRegisterChild(pWindow);
        }
        pWindow = new JSPopupWindow(Localization.getString("dialog.error"), true, true); //$NON-NLS-1$
        JWindow.getTopLevelWindow().registerChild(pWindow);
        pWindow.setWidth(500);
        pWindow.setHeight(330);
        errorDialogPage = new JSErrorDialogPage(new IJSCallback() {
            @Override
            public void callBack() {
                pWindow.close();
            }
        });
        pWindow.setContent(errorDialogPage);
    }

    public static JSErrorDialog getInstance() {
        if (instance == null) {
            instance = new JSErrorDialog();
        }
        return instance;
    }

    /**
     * Has no effect before the first error has created the window.
     */
    public void updateLabel(boolean warning) {
        if (pWindow != null) {
            pWindow.setTitle(warning ? Localization.getString("dialog.warning") : Localization.getString("dialog.error")); //$NON-NLS-1$ //$NON-NLS-2$
        }

    }

    public void handleError(@NotNull Throwable error, boolean openSendPage) {
        if (isErrorToHide(error)) {
            lastError = error;
        } else {
            displayError(error, openSendPage);
        }
    }

    /**
     * An error is hidden only when hideErrorDialogs is set and isErrorWithoutSendReport returns
     * false for it.
     */
    private boolean isErrorToHide(@NotNull Throwable error) {
        if (JSErrorDialogPage.hideErrorDialogs && !JSErrorDialogPage.isErrorWithoutSendReport(error)) {
            return true;
        } else {
            return false;
        }
    }

    private void displayError(@NotNull Throwable error, boolean openSendPage) {
        // Keeps the error already on screen instead of replacing it. The newer error only reaches
        // the log.
        if (pWindow != null && pWindow.isShown()) {
            Logger.error("Error which occured while Error dialog is displayed class: " + error.getClass().getName() + " message: " + error.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            return;
        }
        init();
        // The window is shown only once the page calls back, and sizeChanged runs after show so
        // the layout uses the displayed size.
        errorDialogPage.handleError(error, openSendPage, new IJSCallback() {
            @Override
            public void callBack() {
                pWindow.show();
                pWindow.sizeChanged();
            }
        });
    }

    public static void setupErrorhandler() {
        // Installed only in compiled JavaScript, so development mode keeps the default handling.
        if (GWT.isScript()) {
            publishJSErrorHandler();
            GWT.setUncaughtExceptionHandler(new GWT.UncaughtExceptionHandler() {
                public void onUncaughtException(Throwable e) {
                    // A null exception becomes a JavaScriptException so the code below always has
                    // an object to work on.
                    if (e == null) {
                        JSSharedUtil.alert("Exception is null in UncaughtExceptionHandler");
                        e = new JavaScriptException("Exception is null in UncaughtExceptionHandler", "Exception is null in UncaughtExceptionHandler");
                    }
                    // Collects the Java frames first and then the registered names from the
                    // JavaScript caller chain. Any failure while collecting is ignored so the
                    // error is still reported.
                    List<StackTraceElement> newStackTrace = new ArrayList<StackTraceElement>();
                    try {
                        StackTraceElement[] stackTrace = e.getStackTrace();
                        if (stackTrace != null) {
                            for (StackTraceElement element : stackTrace) {
                                newStackTrace.add(element);
                            }
                        }
                    } catch (Exception ee) {
                    }
                    try {
                        Object[] functions = getStackTraceFunctions();
                        for (Object f : functions) {
                            String n = FunctionRegistry.getRegisteredFunctionName(f);
                            if (n != null) {
                                newStackTrace.add(new StackTraceElement(null, n, null, 0));
                            }
                        }
                    } catch (Exception ee) {
                    }
                    // The trace is replaced only when at least one frame was found.
                    if (newStackTrace.size() > 0) {
                        e.setStackTrace(newStackTrace.toArray(new StackTraceElement[] {}));
                    }
                    getInstance().handleError(e, false);
                }

            });
        }
    }

    /**
     * Follows arguments.caller from the caller of this function upwards and collects each function
     * object.
     */
    public static native Object[] getStackTraceFunctions() /*-{
		var functions = [];
		for (var fun = arguments.caller; fun; fun = fun.caller) {
			functions.push(fun);
		}
		return functions;
    }-*/;

    public static native String getStackTrace() /*-{
		var functions = @com.cydevia.portal.js.internal.JSErrorDialog::getStackTraceFunctions()();
		var res = "Stacktrace:";
		for (i = 0; i < functions.length; i++) {
			res += "  " + functions[i];
		}
		return res;
	}-*/;

    /**
     * Exposes handleOnError as window.JSErrorHandler so page scripts can report error text.
     */
    private static native void publishJSErrorHandler() /*-{
		$wnd.JSErrorHandler = @com.cydevia.portal.js.internal.JSErrorDialog::handleOnError(Ljava/lang/String;);
    }-*/;

    private static native void throwJSException(String msg) /*-{
		if (msg) {
			throw (msg);
		} else {
			throw ("No error message was provided");
		}
    }-*/;

    /**
     * Logs through a timer 1 ms later rather than inside the caller's script. A message equal to
     * the last logged one is skipped, so "a", "a", "b" logs "a" then "b".
     */
    public static void handleOnError(final String errMessage) {
        new CydeviaTimer() {

            @Override
            public void run() {
                if (!ObjectUtils.areEqual(errMessage, lastHandledMessage)) {
                    lastHandledMessage = errMessage;
                    Logger.error(errMessage);
                }
            }
        }.schedule(1);
    }

}
