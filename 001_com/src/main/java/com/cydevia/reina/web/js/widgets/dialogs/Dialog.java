package com.cydevia.reina.web.js.widgets.dialogs;

import com.google.gwt.dom.client.Element;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;

/**
 * Wraps a page in a popup window and, unless the page already has one, makes the page's close
 * callback close this dialog.
 */
public class Dialog<T extends AbstractPage> extends HTMLJsContainerWidget {
    
    protected JSPopupWindow window;
    protected T page;
    
    public Dialog(T page, String title, boolean modal) {
        this.page = page;
        window = new JSPopupWindow(title);
        super.registerChild(window);
        // An existing close callback on the page is kept, so a page shared by dialogs stays bound
        // to the first one.
        if (page.closeCallBack == null) {
            page.setCloseCallBack(new IJSCallback() {
                public void callBack() {
                    close();
                }
            });
        }
    }
    
    public void addIconAction(IHTMLJsWidget iconAction) {
        window.addIconAction(iconAction);
    }
    
    public void addIconAction(int index, IHTMLJsWidget iconAction) {
        window.addIconAction(index, iconAction);
    }
    
    public void setHeight(int height) {
        window.setHeight(height);
    }
    
    public void setWidth(int height) {
        window.setWidth(height);
    }
    
    /**
     * The page becomes the window content only when the dialog is shown.
     */
    public void show() {
        window.setContent(page);
        window.show();
        
        // On Internet Explorer the size is recomputed after a zero-delay timeout, that is once the
        // current event has finished.
        if (JSUtil.isMSIE) {
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    sizeChanged();
                }
            }, 0);
        }
    }
    
    /**
     * The flag is reset in finally so a failing close cannot hide later user closes from the close
     * callback.
     */
    public void close() {
        try {
            closeByMe = true;
            window.close();
        } finally {
            closeByMe = false;
        }
    }
    
    @Override
    public Element getJDOM() {
        return window.getJDOM();
    }

    /**
     * Renders nothing itself; the popup window renders the page.
     */
    @Override
    public void render(IHTMLJsBuilder b) {
    }
    
    private boolean closeByMe;
    
    /**
     * Callback will be wrapped and will not be called if you close dialog by code.
     * It is done intentionally because there are two ways of closing dialog:
     * by calling {@link #close()} and by using "X" control.
     * Callback adds ability to react only to second way of closing to make possible implement such scenario:
     * callback dropes some listeners when it is called and considers that it will be called only once.
     */
    public void setCloseCallback(final IJSCallback jsCallback) {
        // A null callback leaves any earlier window close callback in place.
        if (jsCallback != null) {
            window.setCloseCallback(new IJSCallback() {
                public void callBack() {
                    if (!closeByMe) {
                        jsCallback.callBack();
                    }
                }
            });
        }
    }
    
    public boolean isShown() {
        return window.isShown();
    }
    
}
