/*
 * Implements the shared browser-facing operations for the GWT client by forwarding to browser
 * utilities, the portal navigation controller and dialog widgets. Every timer goes through
 * createTask, so timeout, deferred and repeating scheduling share one ClientTask path. Cookie,
 * local storage and window helpers are created lazily on first request and then reused for the
 * life of the proxy. The two redraw helpers briefly change a style and undo it on a timer, so they
 * rely on the scheduling methods.
 */
package com.cydevia.alm.client;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.shared.ClientWindow;
import com.cydevia.alm.shared.SharedBrowserProxy;
import com.cydevia.alm.shared.SharedCookies;
import com.cydevia.alm.shared.SharedLocalStorage;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.SharedWindow;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.links.HtmlLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.widgets.QueriesCustomization;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientBrowserProxy implements SharedBrowserProxy {
    /**
     * Supplies the base URL and browser type; set once in the constructor and read by link
     * navigation and both redraw helpers.
     */
    private @NotNull UiContext context;
    /**
     * This field and the next two are lazily created caches, null until the matching accessor is
     * first called.
     */
    private SharedCookies cookies;
    private SharedLocalStorage storage;
    private SharedWindow window;

    public ClientBrowserProxy(@NotNull UiContext context) {
        this.context = context;
    }

    @Override
    public void copyPlainTextToClipboard(@Nullable String plainTextToCopy) {
        // A null argument is turned into an empty string, so the clipboard tool never receives
        // null.
        ClipboardTool.copyTextToClipBoard(plainTextToCopy != null ? plainTextToCopy : "");
    }

    @Override
    public void alert(@NotNull String message) {
        JSSharedUtil.alert(message);
    }

    @Override
    public void alertLater(@NotNull final String message) {
        // Defers the alert by 50 ms through a one-shot task, so it appears after the current call
        // returns rather than during it.
        scheduleTimeout(50, new Runnable() {
            @Override
            public void run() {
                alert(message);
            }
        });
    }

    @Override
    public void navigateTo(@NotNull PortalLink link, boolean newWindow) {
        // A new window opens the link's relative URL directly; the same-window case hands the link
        // object to the navigation controller rather than a URL.
        if (newWindow) {
            JSUtil.openInNewWindow(link.toEncodedRelativeUrl());
        } else {
            NavigationControler.getInstance().navigate(link);
        }
    }

    @Override
    public void navigateToEncodedAnchor(@NotNull String encodedAnchor) {
        NavigationControler.getInstance().navigateToEncodedAcnhor(encodedAnchor);
    }

    @Override
    public void navigateToLink(@NotNull HtmlLink link, boolean newWindow) {
        // Unlike navigateTo, the URL is built against the context's base URL; the same-window
        // branch targets "_top" so the top-level window navigates even when this runs inside a
        // frame.
        if (newWindow) {
            JSUtil.openInNewWindow(link.toEncodedRelativeUrl(context.baseUrl()));
        } else {
            JSUtil.openInWindow(link.toEncodedRelativeUrl(context.baseUrl()), "_top", null);
        }
    }

    @Override
    public void scheduleTimeout(int millis, @NotNull Runnable runnable) {
        // All three scheduling methods build their task via createTask, so a subclass overriding
        // createTask changes them all.
        createTask(runnable).schedule(millis);
    }

    @Override
    public void scheduleDeferred(@NotNull Runnable runnable) {
        createTask(runnable).scheduleDeferred();
    }

    @Override
    public SharedTask scheduleRepeating(int millis, @NotNull Runnable runnable) {
        // Only the repeating variant returns its task; the returned task is the caller's only
        // handle on the repetition.
        SharedTask task = createTask(runnable);
        task.scheduleRepeating(millis);
        return task;
    }

    @Override
    public SharedTask createTask(@NotNull Runnable runnable) {
        return new ClientTask(runnable);
    }

    @Override
    public boolean isMac() {
        return JSUtil.isMacPlatform;
    }

    @Override
    public boolean isEdge() {
        return JSUtil.isEdge;
    }

    @Override
    @Deprecated
    public void showManageQueriesDialog(@Nullable final String projectId, @NotNull final Runnable closeCallback) {
        // Loads saved queries over RPC for the given project, which may be null, and opens the
        // dialog only in the callback, so nothing appears until the response arrives.
        final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));
        service.loadSavedQueries(projectId, new RPCCallback<ArrayList<JSSavedQuery>>() {
            @Override
            public void callback(ArrayList<JSSavedQuery> result) {
                showManageQueriesDialog2(projectId, result, closeCallback);
            }
        });
    }

    @SuppressWarnings("unchecked")
    protected void showManageQueriesDialog2(final String projectId, ArrayList actualQueries, final Runnable closeCallback) {
        // The dialog is registered with the top-level window before it is shown; the customization
        // callback unregisters it and only then runs closeCallback, so the caller is notified
        // after cleanup.
        final QueriesCustomization queriesCustomization = new QueriesCustomization(actualQueries, projectId);
        final Dialog dialog = new Dialog(queriesCustomization, Localization.getString("form.query.customizeSavedQueries"), true);
        dialog.setWidth(650);
        dialog.setHeight(400);
        JWindow.getTopLevelWindow().registerChild(dialog);
        queriesCustomization.setCallBack(new IJSCallback() {
            @Override
            public void callBack() {
                JWindow.getTopLevelWindow().unRegisterChild(dialog);
                closeCallback.run();
            }
        });
        dialog.show();
    }

    @Override
    public SharedCookies cookies() {
        // Passes this proxy to the cookie helper; the same instance is returned on every later
        // call.
        if (cookies == null) {
            cookies = new ClientCookies(this);
        }
        return cookies;
    }

    @Override
    public SharedLocalStorage localStorage() {
        if (storage == null) {
            storage = new ClientLocalStorage(this);
        }
        return storage;
    }

    @Override
    public boolean confirm(@NotNull String message) {
        return JSSharedUtil.confirm(message, true);
    }

    @Override
    public void confirm(String title, String message, String reference, IJSCallback okCallback, IJSCallback cancelCallback) {
        ConfirmDialog.confirm(title, message, Localization.getString("definition.ok"), reference, okCallback, cancelCallback);
    }

    @Override
    public @NotNull
    SharedWindow window() {
        // Unlike cookies and storage, the window helper is built without a reference to this
        // proxy.
        if (window == null) {
            window = new ClientWindow();
        }
        return window;
    }

    @Override
    public void forceMacChromeRedraw(@NotNull final SharedWidget widget) {
        forceMacChromeRedraw(widget, 20);
    }

    private void forceMacChromeRedraw(@NotNull final SharedWidget widget, int goOutTimeMills) {
        // Does nothing except on Chrome on a Mac. Otherwise it adds the class now and removes it
        // goOutTimeMills later; through the public overload that is 20 ms, so the widget's styling
        // changes twice in quick succession.
        if (!isMac() || !context.browserType().isChrome()) {
            return;
        }
        widget.addStyleName("cydevia-mac-ForceBrowserRedraw");
        scheduleTimeout(goOutTimeMills, new Runnable() {
            @Override
            public void run() {
                widget.removeStyleName("cydevia-mac-ForceBrowserRedraw");
            }
        });
    }

    @Override
    public void forceChromePageRedraw(@NotNull final HtmlElement element) {
        if (!context.browserType().isChrome()) {
            return;
        }

        // Walks up from the element to the first ancestor whose is().body() holds; if there is
        // none, for example for a detached element, nothing is changed.
        final HtmlElement body = (HtmlElement) HtmlUtils.findAncestor(element, new ModelNodeSelector<HtmlNode>() {
            @Override
            public boolean matches(@NotNull HtmlNode element) {
                if (element.is().body()) {
                    return true;
                }
                return false;
            }
        });
        if (body == null) {
            return;
        }

        // Sets display:table on the body and clears the inline style 1 ms later; the reset is
        // scheduled through the context's proxy rather than this one.
        body.setStyle("display:table;");
        context.browserProxy().scheduleTimeout(1, new Runnable() {
            @Override
            public void run() {
                body.setStyle(null);
            }
        });
    }

}
