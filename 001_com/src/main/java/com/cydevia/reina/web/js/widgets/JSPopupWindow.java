/*
 * A floating window that draws a title bar, a content area and an optional resize footer inside an
 * HTMLPopupContainer, and can be dragged, resized, made modal and closed. The constructor builds
 * the title, a border-layout composite, two covers and six mouse handlers. A mousedown on the
 * title starts a drag and a mousedown on the footer box starts a resize; each start adds move and
 * up listeners on the top-level window, and the matching stop removes them 100 ms later. show
 * stacks the cover and the container, renders the composite into the container's HTML and, when
 * modal, shows the cover and clears the modal flag of shown GWT dialogs. close reverses this, runs
 * the close callback and notifies listeners.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.widget.composite.ClientDialogBase;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.ArrayList;
import java.util.List;

public class JSPopupWindow extends HTMLJsContainerWidget
{

    private HTMLPopupContainer container;

    private int width;

    private int height;

    /**
     * Uses the bundle's default style and makes the window modal.
     */
    public JSPopupWindow(String title) {
        this(title, css().Css(), true);
    }

    public JSPopupWindow(String title, boolean isModal) {
        this(title, css().Css(), isModal);
    }

    /**
     * onTop is set after delegating because the three-argument constructor leaves it false; it
     * picks which z-index counter the window uses.
     */
    public JSPopupWindow(String title, boolean isModal, boolean onTop) {
        this(title, css().Css(), isModal);
        this.onTop = onTop;
    }

    public JSPopupWindow(String title, String style, boolean modal) {
        this.isModal = modal;
        this.container = new HTMLPopupContainer();
        this.registerChild(container);
        container.setCssClass(style);
        IJSEventHandler updateZIndex = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                updateContainerZIndex();
            }
        };
        // The default close callback calls close; close clears isDisplayed before running the
        // callback, so this re-entry returns at once.
        setCloseCallback(new IJSCallback()
        {
            @Override
            public void callBack() {
                close();
            }
        });
        // A mousedown anywhere in the container raises it above other windows through
        // updateContainerZIndex.
        this.container.setHandler("mousedown", updateZIndex, false);
        titleArea = new DialogTitle(title);
        this.composite = new HTMLComposite();
        this.composite.setLayout(new JSBorderLayout(null, null));
        this.registerChild(composite);
        this.contentContainer = new HTMLContainer();
        this.contentContainer.setCssClass(css().Container());

        JIconAction close = new JIconAction("/cydevia/ria/images/dialogs/x.png", new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                // The callback is looked up at click time, so one set later through
                // setCloseCallback replaces the default close.
                getCloseCallback().callBack();
            }
        }, null, null, false);

        titleArea.addIconAction(close);

        cover = new WindowCover(null, true);
        registerChild(cover);
        dragCover = new WindowCover(css().DragCover(), false);
        handler_move = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                moveWindow(e);
            }
        };
        handler_stop = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                // A non-modal window shows dragCover during drag and resize; a modal window
                // already has its full cover visible.
                if (!isModal) {
                    dragCover.setVisible(false);
                }
                JSPopupWindow.this.stopDrag();
            }
        };
        handler_start = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                if (!isModal) {
                    dragCover.setVisible(true);
                }
                JSPopupWindow.this.startDrag(e);
            }
        };
        resize_move = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                resizeWindow(e);
            }
        };
        resize_stop = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                if (!isModal) {
                    dragCover.setVisible(false);
                }
                stopResize();
            }
        };
        resize_start = new IJSEventHandler() {
            @Override
            public void handleEvent(Event e, Node target) {
                if (!isModal) {
                    dragCover.setVisible(true);
                }
                startResize(e);
            }
        };
        // Only the title area starts a drag; resize_start is attached to the footer box in render.
        titleArea.addHandler("mousedown", this.handler_start);
    }

    public void setModal(boolean modal) {
        this.isModal = modal;
        cover.setVisible(isModal);
    }

    public void setResizeable(boolean isResizable) {
        this.isResizable = isResizable;
    }

    public IJSCallback getCloseCallback()
    {
        return this.closeCallBack;
    }

    /**
     * Post-increment hands out the current value and then advances the static counter shared by
     * every window, e.g. 2000, then 2001.
     */
    public static int getNextIndex() {
        return (zIndex++);
    }

    /**
     * On-top windows count from their own topZIndex starting at 10000, so they sit above windows
     * using the shared counter until that counter reaches 10000.
     */
    protected void updateContainerZIndex() {
        if (onTop) {
            container.setZIndex((topZIndex++));
        } else {
            container.setZIndex(getNextIndex());
        }
    }

    protected void updateCoverZIndex() {
        if (onTop) {
            cover.setZIndex((topZIndex++));
        } else {
            cover.setZIndex(getNextIndex());
        }
    }

    public void addIconAction(int i, IHTMLJsWidget action) {
        titleArea.addIconAction(i, action);
    }

    public void addIconAction(IHTMLJsWidget action) {
        titleArea.addIconAction(action);
    }

    /**
     * Shows the drag cover only on MSIE; for non-modal windows the start handlers also show it on
     * every browser.
     */
    public void showCoverWindow()
    {
        if (JSUtil.isMSIE) {
            dragCover.setVisible(true);
        }
    }

    public void hideCoverWindow()
    {
        if (JSUtil.isMSIE) {
            dragCover.setVisible(false);
        }
    }

    public void startResize(Event e)
    {
        resizeapproved = true;
        showCoverWindow();
        JWindow.getTopLevelWindow().addMouseMoveListener(this.resize_move);
        JWindow.getTopLevelWindow().addMouseUpListener(this.resize_stop);
    }

    /**
     * resizeapproved is cleared at once, so mouse moves that arrive before the deferred listener
     * removal change nothing.
     */
    public void stopResize()
    {
        resizeapproved = false;
        hideCoverWindow();
        JSContext.setJSTimeout(new IJSCallback()
        {
            @Override
            public void callBack() {
                JWindow.getTopLevelWindow().removeMouseMoveListener(resize_move);
                JWindow.getTopLevelWindow().removeMouseUpListener(resize_stop);
            }
        }, 100);
    }

    /**
     * The new size is the pointer position minus the container's top-left corner, e.g. a container
     * at (100, 80) and a pointer at (400, 300) give 300 by 220; an axis under 50 pixels keeps its
     * old size.
     */
    public void resizeWindow(Event evt)
    {
        if (resizeapproved) {
            JSUtil.Point p = container.getPosition();
            int pWidth = evt.getClientX() - p.x;
            int pHeight = evt.getClientY() - p.y;
            if (pWidth >= 50) {
                this.setWidth(pWidth);
            }

            if (pHeight >= 50) {
                this.setHeight(pHeight);
            }
        }
    }

    public void startDrag(Event evt)
    {
        dragapproved = true;
        showCoverWindow();
        JWindow.getTopLevelWindow().addMouseMoveListener(this.handler_move);
        JWindow.getTopLevelWindow().addMouseUpListener(this.handler_stop);
        // Stores the pointer's offset from the target's parent element, so moveWindow keeps the
        // grabbed point under the cursor.
        prefixX = evt.getClientX() - evt.getTarget().getParentElement().getAbsoluteLeft();
        prefixY = evt.getClientY() - evt.getTarget().getParentElement().getAbsoluteTop();
    }

    public void stopDrag()
    {
        dragapproved = false;
        hideCoverWindow();
        JSContext.setJSTimeout(new IJSCallback()
        {
            @Override
            public void callBack() {
                JWindow.getTopLevelWindow().removeMouseMoveListener(handler_move);
                JWindow.getTopLevelWindow().removeMouseUpListener(handler_stop);
            }
        }, 100);
    }

    /**
     * On MSIE the body scroll is added to the position. Each axis is clamped to 0 through body
     * size minus 20, e.g. with a body 1000 wide, a left of 1200 becomes 980 and −15 becomes 0.
     */
    public void moveWindow(Event evt)
    {
        if (dragapproved) {
            int top = 0;
            int left = 0;
            if (JSUtil.isMSIE) {
                top = evt.getClientY() - prefixY + Document.get().getBody().getScrollTop();
                left = evt.getClientX() - prefixX + Document.get().getBody().getScrollLeft();
            } else {
                top = evt.getClientY() - prefixY;
                left = evt.getClientX() - prefixX;
            }
            int offset = 20;
            if (left >= 0 && left < (Document.get().getBody().getOffsetWidth() - offset)) {
                container.setLeft(left);
            } else if (left < 0) {
                container.setLeft(0);
            } else {
                container.setLeft(Document.get().getBody().getOffsetWidth() - offset);
            }
            if (top >= 0 && top < (Document.get().getBody().getOffsetHeight() - offset)) {
                container.setTop(top);
            } else if (top < 0) {
                container.setTop(0);
            } else {
                container.setTop(Document.get().getBody().getOffsetHeight() - offset);
            }
        }
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(Listener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Called by close after the close callback, so listeners see the window already hidden.
     */
    public void fireWindowClosed()
    {
        for (Listener listener : listeners) {
            listener.windowClosed(this);
        }
    }

    public interface CSS extends CssResource
    {
        String Css();

        String ResizeBox();

        String StatusImg();

        String StatusText();

        String Status();

        String DragCover();

        String Container();
    }

    public interface Listener
    {
        void windowClosed(JSPopupWindow window);
    }

    protected interface CssBundle extends ClientBundle
    {

        @Source(value = "JSPopupWindow.css") CSS css();

    }

    private boolean dragapproved = false;

    private boolean resizeapproved = false;

    private boolean minimized = false;

    private boolean isModal;

    private boolean isResizable = true;

    private static CssBundle CSSB;

    private final IJSEventHandler handler_move;

    private final IJSEventHandler handler_start;

    private final IJSEventHandler handler_stop;

    private final IJSEventHandler resize_move;

    private final IJSEventHandler resize_start;

    private final IJSEventHandler resize_stop;

    /**
     * The bundle is created and its CSS injected on the first call only; later calls reuse the
     * same static instance.
     */
    public static final CSS css()
    {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private int prefixX;

    private int prefixY;

    /**
     * zIndex is static and shared by all windows, while topZIndex belongs to each instance.
     */
    private static int zIndex = 2000;
    private int topZIndex = 10000;

    private boolean onTop = false;

    private HTMLComposite composite;

    private DialogTitle titleArea;

    private HTMLJsWidget content;

    private boolean isDisplayed;

    private WindowCover cover;

    private WindowCover dragCover;

    private HTMLContainer contentContainer;

    private List<Listener> listeners = new ArrayList<JSPopupWindow.Listener>();

    private IJSCallback closeCallBack;

    /**
     * The window reports no element of its own; its markup lives inside the HTMLPopupContainer.
     */
    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Children are cleared first because show renders again on each opening and the title,
        // content and footer would otherwise be added twice.
        this.composite.removeAllChildren();
        IHTMLJsBuilder fBuilder = new HTMLBuilder();
        List<HandlerReference> footerHandlers = new ArrayList<HandlerReference>();
        // The footer is built as an HTML string whose div carries the resize_start mousedown
        // handler; it is added only when the window is resizable.
        footerHandlers.add(this.registerEventHandler("mousedown", this.resize_start, false));
        fBuilder.appendElementStart("div", css().ResizeBox(), null, null, true, footerHandlers);
        JSimpleArea footer = new JSimpleArea(css().Status(), true);
        footer.setHTML(fBuilder.toString());
        contentContainer.setContent(content);
        composite.addChild(titleArea, new BorderLayout.Data("top", null, "height:65px;"));
        composite.addChild(contentContainer, new BorderLayout.Data("middle", CssFonts.css().basic(),
                "background-color:white"));
        if (isResizable) {
            composite.addChild(footer, new BorderLayout.Data("bottom", null, null));
        }
        composite.render(builder);
    }

    public void setTitle(String title) {
        this.titleArea.setTitle(title);
    }

    /**
     * The content is kept in the field as well, because render passes it to the content container
     * again on each rendering.
     */
    public void setContent(HTMLJsWidget content) {
        this.content = content;
        this.contentContainer.setContent(content);
        this.fireSizeChangedOnChildren();
    }

    /**
     * Does nothing while already displayed. The cover gets its z-index before the container, so
     * the container lands one step above it, e.g. cover 2000 and container 2001.
     */
    public void show() {
        if (!this.isDisplayed) {
            updateCoverZIndex();
            updateContainerZIndex();
            this.container.show(null);
            IHTMLJsBuilder builder = new HTMLBuilder();
            this.render(builder);
            this.container.setHTMLContent(builder.toString());
            this.fireSizeChangedOnChildren();
            this.isDisplayed = true;
            if (isModal) {
                cover.setVisible(true);
                handleGwtModalDialogs(false);
            }

            // sizeChanged runs 10 ms later, after the new HTML is in the page.
            new CydeviaTimer() {
                @Override
                public void run() {
                    sizeChanged();
                }
            }.schedule(10);
        }
    }

    /**
     * Sets the modal flag of all currently shown GWT modal dialogs.
     */
    private void handleGwtModalDialogs(boolean setModalValue) {
        for (ClientDialogBase dialog : ClientDialogBase.shownModalDialogs) {
            dialog.setModal(setModalValue);
        }
    }

    /**
     * The steps are: hide the container and covers, mark the window closed, run the callback, turn
     * the modal flag back on for shown GWT dialogs (also for non-modal windows), then tell
     * listeners.
     */
    public void close() {
        if (this.isDisplayed) {
            this.container.hide();
            if (isModal) {
                cover.setVisible(false);
            }
            this.dragCover.setVisible(false);
            this.isDisplayed = false;
            if (closeCallBack != null) {
                closeCallBack.callBack();
            }
            handleGwtModalDialogs(true);
            fireWindowClosed();
        }
    }

    public void setCloseCallback(IJSCallback callback)
    {
        this.closeCallBack = callback;
    }

    /**
     * Children are told of the new size only once the composite has an element, i.e. after the
     * window has been rendered.
     */
    public void setWidth(int width) {
        this.width = width;
        this.container.setWidth(width);
        if (this.composite.getJDOM() != null) {
            this.fireSizeChangedOnChildren();
        }
    }

    public void setHeight(int height) {
        this.height = height;
        this.container.setHeight(height);
        if (this.composite.getJDOM() != null) {
            this.fireSizeChangedOnChildren();
        }
    }

    public boolean isShown()
    {
        return this.isDisplayed;
    }

    /**
     * Calls the browser window's focus through JSNI.
     */
    public native void focus()
    /*-{
        $entry($wnd.focus());
    }-*/;

    public void setCssClass(String cssClass) {
        this.container.setCssClass(cssClass);
    }

}
