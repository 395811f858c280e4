/*
 * Wraps a GWT RichTextArea iframe editor as a SharedRichTextArea. The constructor sets the iframe
 * border and formatter mode and registers for the iframe's initialize event. Only when that event
 * fires are the content document and window captured, stylesheets added to its head, default drag
 * and focus handlers installed, and the caller's initialize handler run. Editing work runs inside
 * one ClientHtmlEventContext held in eventContext: executeInContext creates it when absent and
 * reuses it for nested calls, and eventProcessingFinished clears it, optionally saving the IE
 * selection so a later context can restore it before focusing.
 */
package com.cydevia.alm.client.widget.input;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.BodyElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.StyleElement;
import com.google.gwt.event.logical.shared.InitializeEvent;
import com.google.gwt.event.logical.shared.InitializeHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.utils.ScriptExecuter;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.BrowserType;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlSelection;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.OuterScrollStateFactory;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.input.SharedRichTextAreaCommands;
import com.cydevia.alm.shared.widget.input.SharedRichTextAreaHandlers;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.gwt.IRichTextAreaImpl;
import com.cydevia.alm.ui.client.gwt.SelectionIE;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.util.EventHandlerManager;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientRichTextArea extends AbstractClientWidget<SharedRichTextArea> implements SharedRichTextArea, ClientWidget<SharedRichTextArea> {
    /**
     * Iframe widget that forwards layout resize notifications to the outer resizeHandler.
     */
    protected final class Area extends RichTextArea implements RequiresResize {

        @Override
        public void onResize() {
            // The handler stays null until setResizeHandler is called, so resizes before that are
            // ignored.
            if (resizeHandler != null) {
                resizeHandler.run();
            }
        }

    }

    /**
     * Registry for DOM event handlers on this editor; executeScripts toggles its ignoreDomEvents
     * flag.
     */
    @NotNull
    private final ClientRichTextAreaHandlers handlers = new ClientRichTextAreaHandlers(this);

    @NotNull
    protected final Area area;
    private boolean initializationFinished;
    /**
     * Content document of the iframe, null until onInitialize runs; the body-styling methods check
     * it and do nothing while it is null.
     */
    private Document document;
    @Nullable
    private Object frameWindow;
    private Runnable initializeHandler;
    private Runnable resizeHandler;

    /**
     * Non-null only while an event transaction is open; nested executeInContext calls share this
     * instance instead of creating their own.
     */
    private ClientHtmlEventContext eventContext;
    private String cssUrl;

    /**
     * Starts false, so the formatter set up in the constructor starts out editable until
     * setReadOnly is called.
     */
    private boolean readOnly;

    /**
     * Last height applied by autoResize; it starts at 0, and autoResize never computes less than
     * 150, so the first call with a body always applies a height.
     */
    private int lastSetHeight;
    /**
     * First range of the IE selection saved when a transaction ends, restored by
     * getRememberedIESelection.
     */
    private HtmlRange lastSelection;

    public boolean wasFocusEvent;
    /**
     * Mirrors the last value passed to setFocus, not the browser's actual focus; executeInContext
     * uses it to pick the IE focus order.
     */
    public boolean hasFocus;

    @Nullable
    OuterScrollStateFactory outerScrollStateFactory;

    private boolean forNewDLE;

    /**
     * setMode must run here because it needs the formatter, and the initialize handler is
     * registered before the widget is attached so the event is not missed.
     */
    public ClientRichTextArea(boolean forNewDLE) {
        this.forNewDLE = forNewDLE;
        area = new Area();
        area.setEnabled(true);
        setStyles();
        setMode(forNewDLE);
        addInitializeHandler();
    }

    @Override
    @NotNull
    public SharedRichTextArea setSrc(@Nullable String src) {
        DOM.setElementProperty(area.getElement(), "src", src);
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextArea setCssUrl(@Nullable String url) {
        // Only stored here; it is read once when the frame initializes, so it must be set before
        // the initialize event fires.
        cssUrl = url;
        return this;
    }

    @Override
    public void setOuterScrollStateFactory(@Nullable OuterScrollStateFactory factory) {
        this.outerScrollStateFactory = factory;
    }


    private void addInitializeHandler() {
        area.addInitializeHandler(new InitializeHandler() {
            @Override
            public void onInitialize(InitializeEvent event) {
                ClientRichTextArea.this.onInitialize();
            }
        });
    }

    /**
     * The document is captured first because addCssLink, addCssStyle and getHead all go through
     * getDocument; the caller's handler runs last so it sees the styles and handlers already in
     * place.
     */
    private void onInitialize() {
        initializationFinished = true;
        document = getContentDocument(area.getElement());
        frameWindow = getContentWindow(area.getElement());

        addCssLink();
        addCssStyle();
        addDefaultEventHandlers();

        // In Firefox, turns off the built-in inline table editing controls; an exception from the
        // command is caught and initialization goes on.
        if (ClientUiContext.getInstance().browserType().isFF()) {
            try {
                execCommandImpl(document, "enableInlineTableEditing", "false");
            } catch (Exception e) {
            }
        }

        // In IE, spellchecking is switched off on the editable body.
        if (ClientUiContext.getInstance().browserType().isIE()) {
            document.getBody().setAttribute("spellcheck", "false");
        }

        if (initializeHandler != null) {
            initializeHandler.run();
        }
    }

    private void addDefaultEventHandlers() {
        // Cancels the browser default for drag starts inside the editor and returns false from the
        // handler.
        handlers.setEventHandler("ondragstart", new EventHandlerManager.IEventHandler() {
            @Override
            public boolean handle(final NativeEvent event) {
                event.preventDefault();
                return false;
            }
        });

        handlers.setUpFocusAndBlurHandlers();
    }

    private void addCssLink() {
        // Skips the link when the URL is null, empty or only whitespace.
        if (StringUtils.isEmptyTrimmed(cssUrl)) {
            return;
        }
        try {
            final LinkElement styleLink = getDocument().createLinkElement();
            styleLink.setType("text/css");
            styleLink.setRel("stylesheet");
            styleLink.setHref(cssUrl);
            getHead().appendChild(styleLink);
        } catch (Exception e) {
        }
    }

    private void addCssStyle() {
        // Global list style text from the workbench init data is placed inline in a style element
        // in the frame head.
        final String cssStyle = Workbench.getInstance().getInitData().cssListStyle;
        if (StringUtils.isEmptyTrimmed(cssStyle)) {
            return;
        }
        try {
            final StyleElement styleElement = getDocument().createStyleElement();
            styleElement.setInnerHTML(cssStyle);
            getHead().appendChild(styleElement);
        } catch (Exception e) {
        }
    }

    @NotNull
    private HeadElement getHead() {
        // Finds the head as the element just before the body and casts it, so this relies on the
        // frame document having no node between the two.
        final BodyElement body = getDocument().getBody();
        return (HeadElement) body.getPreviousSibling();
    }

    public Document getDocument() {
        return document;
    }

    public Object getFrameWindow() {
        return frameWindow;
    }

    public Element getFrameElement() {
        return this.area.getElement();
    }

    private native void alertDocumentMode(@SuppressWarnings("unused") @NotNull Document targetDocument) /*-{
		alert("document.documentMode:" + targetDocument.documentMode);
    }-*/;

    private native Document getContentDocument(@NotNull Element element) /*-{
		return element.contentDocument;
    }-*/;

    private native Object getContentWindow(@NotNull Element element) /*-{
		return element.contentWindow;
    }-*/;

    /**
     * Runs the browser editing command on the given document with showUI false and returns the
     * browser's boolean result.
     */
    private native boolean execCommandImpl(@SuppressWarnings("unused") @NotNull Document targetDocument, @SuppressWarnings("unused") @NotNull String commandName,
            @SuppressWarnings("unused") @Nullable String value) /*-{
		return targetDocument.execCommand(commandName, false, value);
    }-*/;

    @Override
    public void executeScripts(@NotNull ImmutableStrictList<String> elementIds) {
        GWT.log("executeScripts start");
        try {
            // DOM events are ignored while the scripts run, and the flag is reset in finally even
            // when script execution throws.
            handlers.ignoreDomEvents = true;
            new ScriptExecuter(getDocument()).execute(elementIds);
        } finally {
            handlers.ignoreDomEvents = false;
        }
        GWT.log("executeScripts end");
    }

    private void setMode(boolean forNewDLE) {
        // The formatter must implement IRichTextAreaImpl; otherwise an IllegalStateException is
        // thrown, which from the constructor aborts creation.
        final Object obj = area.getFormatter();
        if (obj instanceof IRichTextAreaImpl) {
            final IRichTextAreaImpl impl = (IRichTextAreaImpl) obj;
            // forNewDLE true selects Mode.NewDLE, false selects Mode.RichTextEditor.
            impl.setMode(forNewDLE ? IRichTextAreaImpl.Mode.NewDLE : IRichTextAreaImpl.Mode.RichTextEditor);
            impl.setReadOnly(readOnly);
        } else {
            throw new IllegalStateException("Formatter is not instance of IRichTextAreaImpl");
        }
    }

    private void setStyles() {
        final IFrameElement element = IFrameElement.as(area.getElement());
        element.setFrameBorder(0);
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return area;
    }

    @Override
    @Nullable
    public String getContent() {
        return area.getHTML();
    }

    @Override
    @NotNull
    public SharedRichTextArea setContent(@Nullable String content) {
        area.setHTML(content);
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextArea setInitializeHandler(@NotNull Runnable handler) {
        this.initializeHandler = handler;
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextArea setResizeHandler(@NotNull Runnable handler) {
        this.resizeHandler = handler;
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextAreaHandlers getHandlers() {
        return handlers;
    }

    boolean isInsideEventTransaction() {
        if (eventContext != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike executeInContext, which would run the work inside an open transaction, this returns
     * without running anything when one is already open.
     */
    public void executeInContextIfNotInside(boolean focusAtStart, boolean rememberIESelection, @NotNull final RunnableInContext<HtmlEventContext> runnable) {
        if (eventContext != null) {
            return;
        }
        executeInContext(focusAtStart, rememberIESelection, new RunnableInContextWithResult<HtmlEventContext, Void>() {
            @Override
            public Void run(@NotNull HtmlEventContext context) {
                runnable.run(context);
                return null;
            }
        });

    }

    @Override
    public <R> R executeInContext(boolean focusAtStart, boolean rememberIESelection, @NotNull RunnableInContextWithResult<HtmlEventContext, R> runnable) {
        // Reentrant case: the runnable shares the outer context with no focus change and no finish
        // call, leaving the outer call to end the transaction.
        if (eventContext != null) {
            return runnable.run(eventContext);
        } else {
            try {
                // Outside IE, or in IE while already focused, focus is set before the context is
                // built; IE without focus defers focusing until the saved selection is put back.
                if (focusAtStart && (!JSUtil.isMSIE || hasFocus)) {
                    setFocus(true);
                }
                eventContext = new ClientHtmlEventContext(this, rememberIESelection);

                // in IE, restore the remembered selection before focusing the area
                if (JSUtil.isMSIE && focusAtStart && !hasFocus) {
                    final HtmlRange rememberedIESelection = getRememberedIESelection();
                    if (rememberedIESelection != null) {
                        eventContext.getSelection().setSingleRange(rememberedIESelection);
                    }
                    setFocus(true);
                }
                return runnable.run(eventContext);
            } finally {
                // finish is called in finally so the transaction ends even when the runnable
                // throws.
                eventContext.finish();
            }
        }
    }

    /**
     * Throws when no transaction is open; the selection is saved before the field is cleared
     * because rememberIESelection reads eventContext.
     */
    public void eventProcessingFinished(boolean rememberIESelection) {
        if (eventContext == null) {
            throw new IllegalStateException();
        }
        if (rememberIESelection) {
            rememberIESelection();
        }
        eventContext = null;
    }

    /**
     * No-op outside IE; stores the first range, or null when there is none, and a
     * JavaScriptException leaves the previous value in place.
     */
    public void rememberIESelection() {
        if (JSUtil.isMSIE) {
            try {
                final HtmlSelection selection = eventContext.getSelection();
                if (selection.getRangeCount() > 0) {
                    lastSelection = selection.getRangeAt(0);
                } else {
                    lastSelection = null;
                }
                if (!GWT.isProdMode()) {
                    GWT.log("rememberIESelection: " + lastSelection);
                }
            } catch (final JavaScriptException e) {
            }
        }
    }

    @Nullable
    public HtmlRange getRememberedIESelection() {
        // rebuilds the remembered IE selection for the current event context, if its nodes are still in the body
        if (lastSelection != null && eventContext != null) {
            try {
                // The stored range holds ClientHtmlNode wrappers; their DOM nodes are needed to
                // test whether they are still inside the body.
                final Node startContainer = ((ClientHtmlNode) lastSelection.getStart().getContainer()).getNode();
                final Node endContainer = ((ClientHtmlNode) lastSelection.getEnd().getContainer()).getNode();

                // If either end node was removed from the body since the selection was saved, the
                // method falls through and returns null.
                if (getDocument().getBody().isOrHasChild(startContainer) && getDocument().getBody().isOrHasChild(endContainer)) {

                    final ClientHtmlNode startHtmlNode = eventContext.factory.findOrCreateFor(startContainer);
                    final ClientHtmlNode endHtmlNode = eventContext.factory.findOrCreateFor(endContainer);

                    if (startHtmlNode != null && endHtmlNode != null) {
                        // Offsets are clamped to the nodes' current size: a saved start offset of
                        // 12 on a node whose max offset is now 5 becomes 5.
                        final int startOffset = Math.min(lastSelection.getStart().getOffset(), startHtmlNode.getMaxOffset());
                        final int endOffset = Math.min(lastSelection.getEnd().getOffset(), endHtmlNode.getMaxOffset());

                        final HtmlRange range = new HtmlRange(startHtmlNode, startOffset, endHtmlNode, endOffset);

                        if (!GWT.isProdMode()) {
                            GWT.log("getRememberedIESelection returned: " + range);
                        }
                        return range;
                    }
                }
            } catch (final Exception e) {
            }
            GWT.log("getRememberedIESelection returned: " + null);
            return null;
        } else {
            GWT.log("getRememberedIESelection returned: " + null);
            return null;
        }
    }

    @Override
    public void setFocus(boolean focused) {
        GWT.log("RichTextArea setFocus");
        area.setFocus(focused);
        hasFocus = focused;
    }

    /**
     * Returns false for non-IE browsers and IE11; otherwise true only when the IE selection object
     * exists and has type Control.
     */
    public boolean isIEControlSelection() {
        final BrowserType browserType = ClientUiContext.getInstance().browserType();
        if (!browserType.isIE() || browserType.isIE11()) {
            return false;
        }
        final SelectionIE selection = SelectionIE.get(getDocument());
        if (selection != null && selection.getType() == SelectionIE.Type.Control) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public SharedRichTextAreaCommands executeCommand() {
        // Each call returns a new command object; every command passes a null value and returns
        // the browser's execCommand result.
        return new SharedRichTextAreaCommands() {

            @Override
            public boolean cut() {
                return execCommandImpl(getDocument(), "cut", null);
            }

            @Override
            public boolean copy() {
                return execCommandImpl(getDocument(), "copy", null);
            }

            @Override
            public boolean paste() {
                return execCommandImpl(getDocument(), "paste", null);
            }

        };
    }

    @Override
    @NotNull
    public SharedRichTextArea setMinWidth(@Nullable Integer widthInPX) {
        // Before initialization there is no document, so the call is a no-op that still returns
        // this.
        if (getDocument() != null) {
            final Document frameDocument = getDocument();
            final BodyElement body = frameDocument.getBody();
            if (body != null) {
                setMinWidth(body, widthInPX);
            }
        }
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextArea setOverflowY(@Nullable String value) {
        if (getDocument() != null) {
            final Document frameDocument = getDocument();
            final BodyElement body = frameDocument.getBody();
            if (body != null) {
                setOverflowY(body, value);
            }
        }
        return this;
    }

    /**
     * A null value removes the inline overflowY property instead of setting it.
     */
    static void setOverflowY(@NotNull Element element, @Nullable String value) {
        if (value != null) {
            element.getStyle().setProperty("overflowY", value);
        } else {
            element.getStyle().clearProperty("overflowY");
        }
    }

    /**
     * A width of 300 gives an inline min-width of 300px; null removes the property.
     */
    static void setMinWidth(@NotNull Element element, Integer widthInPX) {
        if (widthInPX != null) {
            element.getStyle().setProperty("minWidth", widthInPX.intValue(), Style.Unit.PX);
        } else {
            element.getStyle().clearProperty("minWidth");
        }
    }

    @Override
    @NotNull
    public SharedRichTextArea setReadOnly(boolean readOnly) {
        // The flag is stored even before initialization, but contentEditable on the body can only
        // be updated once the document exists; until then only the formatter is told.
        this.readOnly = readOnly;
        final Object obj = area.getFormatter();
        if (obj instanceof IRichTextAreaImpl) {
            ((IRichTextAreaImpl) obj).setReadOnly(readOnly);
            if (document != null) {
                CydeviaGWTUtil.setContentEditable(document.getBody(), !readOnly);
            }
        } else {
            throw new IllegalStateException("Formatter is not instance of IRichTextAreaImpl");
        }
        return this;
    }

    @Override
    @NotNull
    public SharedRichTextArea setTabIndex(int index) {
        area.setTabIndex(index);
        return this;
    }

    @Override
    public void autoResize() {
        if (getDocument() != null) {
            final Document frameDocument = getDocument();
            if (frameDocument.getBody() != null) {
                // Height is the body's scroll height with a floor of 150: a scroll height of 90
                // gives 150, 400 gives 400; an unchanged height skips setHeight.
                final int height = Math.max(150, frameDocument.getBody().getScrollHeight());
                if (height != lastSetHeight) {
                    lastSetHeight = height;
                    setHeight(height);
                    // For IE10 outside the new DLE mode, the body itself gets a height 16 pixels
                    // shorter, so a 400 frame gives a 384px body.
                    if (CydeviaGWTUtil.isIE10() && !forNewDLE) {
                        frameDocument.getBody().getStyle().setHeight(height - 16, Style.Unit.PX);
                    }
                }
            }
        }
    }

    public void setMarginLeft(int marginLeft) {
        if (getDocument() != null) {
            final Document frameDocument = getDocument();
            if (frameDocument.getBody() != null) {
                // Zero removes the inline margin instead of writing 0px.
                if (marginLeft == 0) {
                    frameDocument.getBody().getStyle().clearMarginLeft();
                } else {
                    frameDocument.getBody().getStyle().setMarginLeft(marginLeft, Style.Unit.PX);
                }
            }
        }
    }

    @NotNull
    public JSUtil.Point getReferencePointForLinking() {
        // Returns the bottom-right corner of the editor viewport in page coordinates: a frame at
        // (100, 50) whose document client size is 600 by 300 gives (700, 350).
        final JSUtil.Point framePosition = JSUtil.getElementPosition(getFrameElement(), true);
        int right, bottom;
        Document document = getDocument();
        if (document != null) {
            try {
                right = framePosition.x + document.getClientWidth();
                bottom = framePosition.y + document.getClientHeight();
            } catch (final Throwable e1) {
                // fall back to the browser window size
                right = framePosition.x + Window.getClientWidth();
                bottom = framePosition.y + Window.getClientHeight();
            }
        } else {
            // no frame document, fall back to the browser window size
            right = framePosition.x + Window.getClientWidth();
            bottom = framePosition.y + Window.getClientHeight();
        }

        return new JSUtil.Point(right, bottom);
    }

    @Override
    public boolean isStillAttached() {
        // Attached in the parent's sense and also initialized, since the document is only set when
        // the initialize event has fired.
        if (super.isStillAttached() && document != null) {
            return true;
        } else {
            return false;
        }
    }

}
