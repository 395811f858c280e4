/*
 * Coordinates saving a wiki document from page JavaScript. publishFunctions installs saveWiki,
 * handleWikiException, handleWikiError and enableDocumentButtons as globals on the window.
 * saveWiki pings the wiki RPC service under a progress popup and calls the page's own executeSave
 * only when the ping succeeds. show opens a tiny hidden popup around an iframe named
 * wiki_save_frame and polls that frame every 100 ms for an element with id "saved". When the
 * element appears, the popup closes; if it has not appeared after 100 polls, the popup is revealed
 * at 800x600. The static window field is shared by show, close, problemFound and the polling
 * callback, so only one dialog is tracked at a time.
 */
package com.cydevia.alm.wiki.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.tracker.web.js.internal.revisionpicker.JSSelectRevisionDialog;
import com.cydevia.alm.ui.client.UIFriendlyException;
import com.cydevia.alm.ui.client.UISendableException;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.internal.JSErrorDialog;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JIFrame;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class WikiDocumentSaveDialog {

    /**
     * Created on the first css() call and reused afterwards.
     */
    private static CssBundle CSSB;

    public interface CSS extends CssResource {
        String ShownCss();

        String HiddenCss();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("WikiDocumentSaveDialog.css")
        CSS css();
    }

    /**
     * The first call creates the bundle and injects its stylesheet; later calls return the same
     * CSS without injecting it again.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * The single popup used by show, close, problemFound and the poll; it is null when no dialog
     * is open.
     */
    private static JSPopupWindow window;

    /**
     * Created once when the class loads and passed through CydeviaRPCRB.setTo before it is used.
     */
    private static final WikiDataServiceAsync wikiService = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.<WikiDataService> create(WikiDataService.class));

    /**
     * Must run before page scripts call any of these globals. The JSNI signatures (Z) and
     * (Ljava/lang/String;...) must match the Java parameter lists exactly, or the binding breaks.
     */
    public static native void publishFunctions()/*-{
		$wnd.saveWiki = @com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog::saveWiki(Z);
		$wnd.handleWikiException = @com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog::handleWikiException(Ljava/lang/String;Ljava/lang/String;);
		$wnd.handleWikiError = @com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog::handleWikiError(Ljava/lang/String;);
		$wnd.enableDocumentButtons = @com.cydevia.alm.wiki.web.js.internal.WikiDocumentSaveDialog::enableEditButtons();
    }-*/;

    /**
     * Tries to put the workflow widget into edit mode; if that call throws, the widget falls back
     * to read-only mode.
     */
    public static native void enableEditButtons() /*-{
		try {
			$wnd.DocumentWorkflowWidget.enableEditMode();
		} catch (e) {
			$wnd.DocumentWorkflowWidget.enableReadOnlyMode();
		}
    }-*/;

    /**
     * Hands off to a page-level executeSave function, which must already exist on $wnd.
     */
    public static native void executeSave(boolean saveOnly) /*-{
		$wnd.executeSave(saveOnly);
    }-*/;

    /**
     * The ping checks that the wiki service answers before the page's save runs. The
     * "definition.saving" label is shown in the RPC popup while the call is pending.
     */
    public static void saveWiki(final boolean saveOnly) {
        UiContext uiContext = UiContextFactory.getInstance();
        SharedLocalization localization = uiContext.localization();
        String label = localization.getString("definition.saving");
        SharedRpcPopupPanel rpcPopupPanel = uiContext.create().composite().rpcPopupPanel(label);

        wikiService.ping(new RPCWidgetCallback<String>(null, rpcPopupPanel, false) {

            @Override
            public void callback(String result) {
                executeSave(saveOnly);
            }

            @Override
            public boolean handleError(Throwable caught) {
                // Restores the workflow widget's buttons first, then leaves error reporting to the
                // default handler and returns its result.
                WikiDocumentSaveDialog.enableEditButtons();
                return super.handleError(caught);
            }
        });

    }

    public static void handleWikiError(final String error) {
        // The raw error text becomes a UIFriendlyException, which the shared error dialog then
        // shows.
        UIFriendlyException exception = new UIFriendlyException(error);
        JSErrorDialog.getInstance().handleError(exception, false);
    }

    public static void handleWikiException(String message, final String stacktrace) {
        // Only the first line of the trace is added to the message. For example, message "Save
        // failed" with trace "java.io.IOException: x\n\tat ..." gives "Save failed:
        // java.io.IOException: x". If the trace has no newline, or the message is null, the
        // message is left as it is; the full trace still goes into the exception.
        String firstLine = null;
        if (stacktrace != null && stacktrace.indexOf("\n") != -1) {
            firstLine = stacktrace.substring(0, stacktrace.indexOf("\n"));
        }
        if (message != null && firstLine != null) {
            message = message + ": " + firstLine;
        }
        UISendableException exception = new UISendableException(message, stacktrace);
        JSErrorDialog.getInstance().handleError(exception, false);
    }

    public static void show() {
        // The previous popup is only unregistered here, not closed, before a new one replaces it.
        if (window != null) {
            final JWindow topLevelWindow = JWindow.getTopLevelWindow();
            topLevelWindow.unRegisterChild(window);
        }
        // The popup starts with the hidden class and a 10x10 size, so it stays out of sight while
        // the frame does its work.
        window = new JSPopupWindow(Localization.getString("definition.save"), css().HiddenCss(), true);
        window.setWidth(10);
        window.setHeight(10);

        final JWindow topLevelWindow = JWindow.getTopLevelWindow();
        topLevelWindow.registerChild(window);

        final HTMLComposite topContainer = new HTMLComposite();
        topContainer.setLayout(new GridLayout(1, "5", null, "width:100%;"));

        // The poll below reads this frame's document to find the success marker.
        final JIFrame frame = new JIFrame("wiki_save_frame", null, null, null);
        topContainer.addChild(frame, new GridLayout.Data(JSSelectRevisionDialog.css().Width100()));

        window.setContent(topContainer);
        window.show();

        // Polls until the save frame reports success; after 100 attempts the dialog is made visible.
        JSContext.setJSTimeout(new IJSCallback() {
            // This counter survives across polls because the same callback object is rescheduled
            // each time. At 100 ms per poll, it reaches the limit after about 10 seconds.
            int counter = 0;

            @Override
            public void callBack() {
                // If close has run in the meantime, window is null and polling stops without being
                // rescheduled.
                if (window != null) {
                    counter++;
                    // The first poll sets counter to 1, so the reveal happens on the 101st poll,
                    // and polling ends there.
                    if (counter > 100) {
                        window.setCssClass(css().ShownCss());
                        window.setWidth(800);
                        window.setHeight(600);
                        return;
                    }
                    // Both the frame element and its content document can be missing while the
                    // frame loads; either case falls through to another poll.
                    Document frameDocument = frame.getJDOM() != null ? frame.getJDOM().getContentDocument() : null;
                    if (frameDocument != null) {
                        com.google.gwt.dom.client.Element element = frameDocument.getElementById("saved");
                        if (element != null) {
                            // hideProgressBar is a page-global function, evaluated by name.
                            JSContext.eval("hideProgressBar()");
                            WikiDocumentSaveDialog.close();
                            return;
                        }
                    }
                    JSContext.setJSTimeout(this, 100);
                }

            }
        }, 100);
    }

    /**
     * Clearing the field also stops any pending poll at its next tick. The call does nothing when
     * no dialog is open.
     */
    public static void close() {
        if (window != null) {
            window.close();
            final JWindow topLevelWindow = JWindow.getTopLevelWindow();
            topLevelWindow.unRegisterChild(window);
            window = null;
        }
    }

    /**
     * Reveals the hidden popup at full size without stopping the poll; it does nothing when no
     * dialog is open.
     */
    public static void problemFound() {
        if (window != null) {
            window.setCssClass(css().ShownCss());
            window.setWidth(800);
            window.setHeight(600);
        }
    }
}
