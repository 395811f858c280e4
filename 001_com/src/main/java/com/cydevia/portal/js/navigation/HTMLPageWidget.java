/*
 * Shows a page inside a named frame and talks to the script of the window loaded in it. The frame
 * starts on a blank address. render draws the frame, and initLoader then polls every 100 ms until
 * the frame's document exists before loading the address given to the constructor. Each address
 * change first fills the frame with progress markup. Questions about unsaved changes and login
 * state, and work item events, are passed to functions on the child window. A resize listener on
 * the top-level window, added in init and removed in unregistered, keeps the child's fixed-height
 * frame sized.
 */
package com.cydevia.portal.js.navigation;

import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.FrameElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JFrame;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class HTMLPageWidget extends HTMLJsContainerWidget implements IPageWidget {

    /**
     * getChildWindowIE looks the child window up under this name in the top-level window's frames
     * collection, so the frame must be created with the same name.
     */
    public static final String FRAME_NAME = "working_area";

    /**
     * initLoader compares the frame's src with this address to tell whether the real page still
     * has to be loaded.
     */
    private static final String INIT_URL = "about:blank";

    private JFrame frame;

    private IJSEventHandler resizeListener;

    /**
     * Only one of url and easyUrl is set, depending on which constructor ran; the other stays
     * null.
     */
    private String url;

    private EasyURL easyUrl;

    /**
     * Null is rejected so that areThereUnsavedChanges and initLoader always find one non-null
     * address.
     */
    public HTMLPageWidget(String url) {
        super();
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        this.url = url;
        init();
    }

    public HTMLPageWidget(EasyURL easyUrl) {
        super();
        if (easyUrl == null) {
            throw new IllegalArgumentException("easyUrl is null");
        }
        this.easyUrl = easyUrl;
        init();
    }

    private void init() {
        // The frame points at the blank address until initLoader, started from render, swaps in
        // the real one.
        frame = new JFrame(FRAME_NAME, new EasyURL(INIT_URL), null);
        resizeListener = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                try {
                    resizeFrame(getChildWindow());
                } catch (Exception e) {
                    //ignore... child window may not be initialized...
                }
            }
        };

        // The listener stays registered on the top-level window until unregistered removes it.
        JWindow.getTopLevelWindow().addResizeListener(resizeListener);
    }

    @Override
    public void sizeChanged() {
        try {
            resizeFrame(getChildWindow());
        } catch (Exception e) {
            //ignore... child window may not be initialized...
        }
        // The child frame is resized before the container's own size handling runs.
        super.sizeChanged();
    }

    @Override
    public void unregistered() {
        // The resize listener added in init is detached and the frame torn down before the
        // container's own unregistration.
        JWindow.getTopLevelWindow().removeResizeListener(resizeListener);
        CydeviaGWTUtil.killFrame(frame.getJDOM());
        super.unregistered();
    }

    /**
     * Asks the child window's script whether leaving would lose changes. The call fails with a
     * JavaScriptException if the function is missing or the window can't be reached.
     */
    private native boolean areThereUnsavedChanges2(Object childWindow) /*-{
		return childWindow.Cydevia.JsfUtil.discardChangesWarning();
    }-*/;

    @Override
    public boolean checkDiscardChanges() {
        // The user is prompted only when there are changes and the workbench init data does not
        // disable the dialog. The method returns false only when the user declines the
        // confirmation.
        if (areThereUnsavedChanges() && !Workbench.getInstance().getInitData().disableDiscardChangesDialog) {
            if (!JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        try {
            // The String url is checked when set; for a widget built from an EasyURL, the encoded
            // easyUrl is checked instead.
            String targetHostname = EasyURL.getHostname(url != null ? url : easyUrl.toEncodedURL());
            String host = Window.Location.getHost();
            if (!StringUtils.isEmptyTrimmed(targetHostname) && !targetHostname.equals(host)) {
                return false;
            }

            Object childWindow = getChildWindow();
            // childWindow may be null
            if (childWindow != null && areThereUnsavedChanges2(childWindow)) {
                return true;
            }
            return false;

        } catch (JavaScriptException ex) {
            // with cross domain navigation that raises
            // Security Exception
            return true;
        }
    }

    /**
     * On IE the child window is found by frame name in the top-level frames collection; elsewhere
     * it is the frame element's contentWindow. The result may be null.
     */
    public Object getChildWindow() {
        if (JSUtil.isMSIE) {
            return getChildWindowIE(FRAME_NAME);
        } else {
            return getChildWindowFF(frame.getJDOM());
        }
    }

    native public Object getChildWindowIE(String frameName) /*-{
       return $wnd.frames[frameName];
    }-*/;

    native public Object getChildWindowFF(FrameElement frame) /*-{
       return frame.contentWindow;
    }-*/;

    @Override
    public void render(IHTMLJsBuilder builder) {
        frame.render(builder);
        // initLoader runs after the frame is rendered, because it reads the frame's document and
        // src.
        initLoader();
    }

    private void initLoader() {
        // initLoader reschedules itself every 100 ms with no limit until the frame has a content
        // document.
        if (frame.getContentDocument() == null) {
            JSContext.setJSTimeout(new IJSCallback() {

                @Override
                public void callBack() {
                    initLoader();
                }
            }, 100);
        } else if (INIT_URL.equals(frame.getJDOM().getSrc())) {
            if (easyUrl != null) {
                replaceUrl(easyUrl);
            }
            if (url != null) {
                replaceUrl(url);
            }
        }
    }

    public void setUrl(String url) {
        // Progress markup is written before the address changes, so it shows until the new page
        // replaces it.
        setProgressContent();
        frame.setUrl(url);
    }

    public void setUrl(EasyURL url) {
        setProgressContent();
        frame.setEasyURL(url);
    }

    public void replaceUrl(String url) {
        setProgressContent();
        // Relative "portal/" paths get the "/cydevia/" prefix, e.g. "portal/x" becomes
        // "/cydevia/portal/x".
        frame.replaceUrl(url.startsWith("portal/") ? "/cydevia/" + url : url);
    }

    public void replaceUrl(EasyURL url) {
        setProgressContent();
        // The EasyURL is encoded to a string; unlike the String overload, no "/cydevia/" prefix is
        // added.
        frame.replaceUrl(url.toEncodedURL());
    }

    private void setProgressContent() {
        HTMLBuilder builder = new HTMLBuilder();
        PageProgressLoader.render(builder);
        // The progress markup is set with no default header and no forced print.
        frame.setHTML(builder.toString(), false, false);
    }

    public void setFrameHTML(String html, boolean withDefaultHeader, boolean forcePrint) {
        frame.setHTML(html, withDefaultHeader, forcePrint);
    }

    public String getUrl() {
        // This returns the frame's current address, which can differ from the constructor's after
        // navigation.
        return frame.getUrl();
    }

    native private boolean isLoginDisplayedInside2(Object childWindow) /*-{
    	return childWindow.Cydevia.User.isLoginDisplayed();
    }-*/;

    @Override
    public boolean isLoginDisplayedInside() {
        try {
            Object childWindow = getChildWindow();
            // childWindow may be null
            if (childWindow != null && isLoginDisplayedInside2(childWindow)) {
                return true;
            }
            return false;

        } catch (JavaScriptException ex) {
            // A script failure here reports that no login is shown, whereas areThereUnsavedChanges
            // returns true on failure.
            return false;
        }
    }

    @Override
    public void workItemCreated(String projectId, String id, String title, String descriptionHtml) {
        // The new work item's fields are forwarded to a workItemCreated function on the child
        // window; unlike the query methods, no exception is caught here.
        workItemCreated2(getChildWindow(), projectId, id, title, descriptionHtml);
    }

    private native void workItemCreated2(Object childWindow, String projectId, String id, String title, String descriptionHtml) /*-{
    	childWindow.workItemCreated(projectId,id,title,descriptionHtml);
    }-*/;

    private native void resizeFrame(Object childWindow) /*-{
    	try{childWindow.Cydevia.Widget.resizeFixedHeightFrame();}catch(e){if(console){console.log(e)}};
     }-*/;

    private native void workItemCreationCanceled2(Object childWindow) /*-{
    	childWindow.workItemCreationCanceled();
    }-*/;

    @Override
    public void workItemCreationCanceled() {
        workItemCreationCanceled2(getChildWindow());
    }

    @Override
    public void refresh() {
        // Reloads by replacing the frame with its own current address, which shows the progress
        // markup again.
        replaceUrl(getUrl());
    }

    @Override
    public boolean checkDiscardChangesOnParametersChange(Map params) {
        // Parameter changes never trigger a prompt here.
        return true;
    }

    @Override
    public String getShortcutIcon() {
        return null;
    }
}
