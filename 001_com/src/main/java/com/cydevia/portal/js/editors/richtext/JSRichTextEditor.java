/*
 * Implements a rich-text editor widget. It renders a toolbar into a container div, then, after a
 * delayed start-up, creates an editable iframe (RichTextArea) inside that container. Content moves
 * from the JSEditorModel into the frame through writeHtml and back through copyValueToModel. The
 * updateByMe flag stops the model's own listener from writing an editor-made change back into the
 * frame. Events on the area refresh the toolbar, resize the frame, take undo snapshots, dispatch
 * shortcut keys and open links. Reads of the selection during one event share a single selection
 * object through a nested transaction counter. createModel must run before the frame starts up,
 * because init and writeHtml read the model without a null check.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.dom.client.HeadElement;
import com.google.gwt.dom.client.IFrameElement;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.LinkElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style.BorderStyle;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodeEvent;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.InitializeEvent;
import com.google.gwt.event.logical.shared.InitializeHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.RichTextArea;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.util.ICydeviaLock;
import com.cydevia.alm.tracker.web.internal.shared.Attachments;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSHyperlink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.InvalidChars;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.diagrams.DiagramDialog;
import com.cydevia.alm.ui.client.gwt.IRichTextAreaImpl;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.client.gwt.RangySelection;
import com.cydevia.alm.ui.client.gwt.SelectionIE;
import com.cydevia.alm.ui.client.gwt.TextRange;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.tracker.LockingService;
import com.cydevia.alm.ui.client.tracker.LockingServiceAsync;
import com.cydevia.alm.ui.shared.Closure;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.alm.ui.shared.diagrams.Diagram;
import com.cydevia.alm.ui.shared.diagrams.JSDiagramEditor;
import com.cydevia.portal.js.editors.richtext.clipboard.ClipboardEventHandler;
import com.cydevia.portal.js.editors.richtext.clipboard.DefaultClipboardEventHandlerProvider;
import com.cydevia.portal.js.editors.richtext.clipboard.IClipboardEventHandlerProvider;
import com.cydevia.portal.js.editors.richtext.objectactions.ObjectActionsManager;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.wiki.WikiNode;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.EventHandlerManager;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.IJSEditor;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSImageDialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSRichTextEditor extends HTMLJsContainerWidget implements IJSEditor<JSText> {
    /**
     * Lazily created bundle shared by every editor instance; css() fills it on first use.
     */
    private static CssBundle CSSB;

    /**
     * Creates the bundle and injects its stylesheet only on the first call. Later calls return the
     * same CSS, so injection happens once per page.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Command-name constants for document editing commands. INSERT_HTML is the one this class
     * passes to execCommand itself.
     */
    public static final String CUT = "cut"; //$NON-NLS-1$
    public static final String COPY = "copy"; //$NON-NLS-1$
    public static final String PASTE = "paste"; //$NON-NLS-1$
    public static final String UNDO = "undo"; //$NON-NLS-1$
    public static final String REDO = "redo"; //$NON-NLS-1$
    public static final String BOLD = "bold"; //$NON-NLS-1$
    public static final String ITALIC = "italic"; //$NON-NLS-1$
    public static final String UNDERLINE = "underline"; //$NON-NLS-1$
    public static final String INDENT = "indent"; //$NON-NLS-1$
    public static final String OUTDENT = "outdent"; //$NON-NLS-1$
    public static final String INSERT_HORIZONTAL_RULE = "insertHorizontalRule"; //$NON-NLS-1$
    public static final String SUPERSCRIPT = "superscript"; //$NON-NLS-1$
    public static final String SUBSCRIPT = "subscript"; //$NON-NLS-1$
    public static final String REMOVE_FORMAT = "removeFormat"; //$NON-NLS-1$
    public static final String JUSTIFY_LEFT = "justifyLeft"; //$NON-NLS-1$
    public static final String JUSTIFY_CENTER = "justifyCenter"; //$NON-NLS-1$
    public static final String JUSTIFY_RIGHT = "justifyRight"; //$NON-NLS-1$
    public static final String STRIKE_THROUGH = "strikeThrough"; //$NON-NLS-1$
    public static final String INSERT_ORDERED_LIST = "insertOrderedList"; //$NON-NLS-1$
    public static final String INSERT_UNORDERED_LIST = "insertUnorderedList"; //$NON-NLS-1$
    public static final String HTML_BLOCK = "HTMLBlock"; //$NON-NLS-1$
    public static final String HEADING = "heading"; //$NON-NLS-1$
    public static final String FORECOLOR = "forecolor"; //$NON-NLS-1$
    public static final String IE_RANGE_CHARACTER = "character"; //$NON-NLS-1$
    public static final String INSERT_HTML = "inserthtml"; //$NON-NLS-1$

    /**
     * render does not use this constant. It writes the same text plus an underscore and the editor
     * counter as the outer div id, for example RICH_TEXT_AREA_0 for the first editor.
     */
    public static final String RICH_TEXT_AREA_ID = "RICH_TEXT_AREA";
    public static final String RICH_TEXT_TOOLBAR_ID = "RICH_TEXT_TOOLBAR";

    /**
     * Provides the class name that init applies to the iframe widget.
     */
    public interface CSS extends CssResource {
        String Editor();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSRichTextEditor.css")
        CSS css();
    }

    /**
     * An array with two null slots. resetUndoRedoHandler gives it to the handler being replaced,
     * so the outgoing handler no longer holds the current undo and redo action listeners.
     */
    private static final Runnable[] EMPTY = new Runnable[2];

    /**
     * The iframe widget. It is null before init and after unregister, and most frame-related
     * methods check it or go through getDocument, which returns null in that case.
     */
    private RichTextArea area;
    private String containerId;
    /**
     * Cached result of looking up containerId. render clears it, because each render produces a
     * new element under the same kind of id.
     */
    private DivElement container;

    private RangySelection.SavedSelection lastSavedSelection;

    private JSEditorModel<JSText> model;
    private Timer timerHandle;
    /**
     * Set to true only while this class writes into the model itself. The model listener in
     * createModel reads it and skips rewriting the frame with HTML that came from the frame.
     */
    private boolean updateByMe;

    /**
     * Target pixel height of the iframe. autoResize only ever raises it, and sizeChanged sets it
     * from the parent only when autoResize is off.
     */
    private int height = 150;
    /**
     * Last height written to the body by updateBodyHeightForIE10. init resets it to 0 so that a
     * new frame gets its body height applied again.
     */
    private int lastHeight;
    private AttachmentsManager attachementsManager;

    public boolean autoResize = true;
    private boolean wiki;

    /**
     * Selections saved by rememberIESelection and reapplied by restoreIESelection. A TextRange is
     * kept for older browsers with the MSIE flag and a RangyRange when isIE11 is set.
     */
    private TextRange ieSelection;
    private RangyRange ie11Selection;

    /**
     * Callbacks fired to every registered listener. initialized fires at the end of init2,
     * disposed fires from unregister, and the others fire from height, size and click handling.
     */
    public static interface Listener {
        void initialized();

        void heightChanged(int height);

        void sizeChanged();

        void onClick(final ClickEvent event);

        void disposed();
    }

    /**
     * Adapter with empty methods, so callers override only the callbacks they need.
     */
    public static class DefaultListener implements Listener {
        @Override
        public void initialized() {

        }

        @Override
        public void heightChanged(final int height) {

        }

        @Override
        public void sizeChanged() {

        }

        @Override
        public void onClick(final ClickEvent event) {

        }

        @Override
        public void disposed() {

        }
    }

    /**
     * handleShortcutKey calls execute only when getShortcutKey matches the event. A true result
     * consumes the key (default prevented and propagation stopped); false lets normal handling
     * continue.
     */
    public static interface ShortcutKeyHandler {
        ShortcutKey getShortcutKey();

        boolean execute();
    }

    public static interface ScrollListener {
        void fireScrollEvent(NativeEvent evt);
    }

    public static interface LinksManager {
        List<JSLinkedWorkItem> getLinkedWorkItems();

        List<JSHyperlink> getHyperlinks();

        List<JSRevision> getRevisions();
    }

    public static interface DocumentLinksManager {
        List<JSAttachment> getAttachments();

        String getProjectId();
    }

    /**
     * A true result from handle makes handleKey prevent the default and stop propagation before
     * any of its own caret checks run.
     */
    public static interface KeyHandler {
        boolean handle(KeyEvent event);
    }

    private List<Listener> listeners = new ArrayList<Listener>();

    private int tabIndex;
    private JSImageDialog insertImageDialog;
    private Object lastBookmark;

    private JSRichTextToolbar toolbar;
    /**
     * Set to true only at the end of init2. From then on getDocument caches the frame document,
     * and isInitialized reports true.
     */
    private boolean initializationFinished;
    /**
     * Ensures that rememberFistValue copies the frame's initial HTML into the model at most once
     * per editor instance, even across re-renders.
     */
    private boolean firstValueRemembered;
    /**
     * copyValueToModel does nothing until writeHtml has put content into the current frame. This
     * stops an empty, still-loading frame from overwriting the model. render and init reset it.
     */
    private boolean textWrittenToFrame;

    private IJSCallback initCallback;
    private KeyHandler keyHandler;

    private IRichTextEditorHelper helper;

	private RichTextCursorContextIcon cursorContextIcon;
	public RichTextUndoRedoHandler undoRedoHandler;
	private RichTextUndoRedoHandler.StateContributor[] undoRedoStateContributors;

	
	protected boolean readOnly;

    /**
     * Slot 0 holds the undo listener and slot 1 the redo listener, as set by
     * setUndoRedoActionListener. This same array is handed to every undo handler.
     */
    private final Runnable[] undoRedoActionListeners = new Runnable[2];

	/**
	 * Reset to true by init and cleared by the first mouse-up under JSUtil.isFF on an editable
	 * model, so the insert-and-undo sequence there runs once per frame.
	 */
	private boolean first;

	private CursorPositionDetector detector;
	private CursorMover mover;

	private Document document;
	private ClipboardEventHandler clipboardEventHandler;
	private ObjectActionsManager objectActionsManager;

	/**
	 * Static counter shared by all instances. render numbers each editor's ids and toolbar with
	 * the current value and then increments it; unregistered decrements it but never below zero.
	 */
	private static Integer editorsCount = 0;
	/**
	 * RPC proxy used only by releaseLocks to destroy the locks collected in the locks list.
	 */
	private final LockingServiceAsync lockingService = (LockingServiceAsync) CydeviaRPCRB.setTo(GWT
			.create(LockingService.class));

	private List<ICydeviaLock> locks = new ArrayList<ICydeviaLock>();

	private Node lastSelectionParentNode;
	private Duration timeSinceLastInvocation;
	private Dialog<JSImageSizeDialogPage> imageResizeDialog;
   
    /**
     * Creates a non-wiki, editable editor that is not in a baseline and has no init callback or
     * undo state contributors.
     */
    public JSRichTextEditor() {
        this(false, false, false, null);
    }

	/**
	 * Only stores settings and creates the toolbar here; the iframe does not exist until render
	 * schedules startUp. The contributors are passed to every undo handler that
	 * resetUndoRedoHandler builds. readOnly here is separate from the model's read-only flag:
	 * execCommand, isReadOnly and handleClick use this field.
	 */
	public JSRichTextEditor(boolean wiki, boolean readOnly, boolean inBaseline,
			final IJSCallback callback,
			RichTextUndoRedoHandler.StateContributor... undoRedoStateContributors) {
		this.wiki = wiki;
		initCallback = callback;
		this.undoRedoStateContributors = undoRedoStateContributors;
		this.readOnly = readOnly;
		toolbar = new JSRichTextToolbar(this, inBaseline);
		registerChild(toolbar);
	}

    /**
     * Chooses the helper implementation once, from CydeviaGWTUtil.isIE8, and caches it for the
     * life of the editor.
     */
    public IRichTextEditorHelper getSelectionHelper() {
        if (helper == null) {
            if (CydeviaGWTUtil.isIE8()) {
                helper = new RichTextEditorHelperIE(this);
            } else {
                helper = new RichTextEditorHelperFF(this);
            }
        }
        return helper;
    }

	/**
	 * Lazily created and cached; both this detector and the mover below receive this editor.
	 */
	public CursorPositionDetector getCursorPositionDetector() {
		if (detector == null) {
			detector = new CursorPositionDetector(this);
		}
		return detector;
	}

	public CursorMover getCursorMover() {
		if (mover == null) {
			mover = new CursorMover(this);
		}
		return mover;
	}

	public void setKeyHandler(final KeyHandler handler) {
		keyHandler = handler;
	}

	public boolean isWiki() {
		return wiki;
	}

	public void setAttachementsManager(final AttachmentsManager manager) {
		attachementsManager = manager;
	}

	/**
	 * Copies the current frame content into the model first, so a re-render does not lose unsaved
	 * edits. It then drops the cached document and container because the old DOM is being
	 * replaced. Next it writes the wrapper divs and a one-cell table holding the toolbar, and
	 * schedules startUp 50 ms later so the new markup is in the page first.
	 */
	@Override
	public void render(final IHTMLJsBuilder builder) {
		copyValueToModel();

		textWrittenToFrame = false;

		document = null;
		container = null;

		// Uses the counter before render increments it, so the outer id, the toolbar count and the
		// area number all share one value.
		builder.appendElementStart("div", null, null, "id=\"RICH_TEXT_AREA_"
				+ editorsCount + "\"");

		// The builder returns the generated id of this inner div. getContainer looks the div up by
		// that id, and init places the iframe inside it after the toolbar table.
		containerId = builder.appendElementStart("div", null, null, null, true,
				null);
		builder.appendTable("0", "0", null, "width:100%;table-layout:fixed;");

		builder.appendHTML("<tr><td>");

		toolbar.setToolbarCount(editorsCount);

		editorsCount++;
		toolbar.render(builder);

		builder.appendHTML("</td></tr>");

		builder.appendHTML("</table>");
		builder.appendElementEnd("div");
		builder.appendElementEnd("div");

		// start up the editor once the container is in the page
		JSContext.setJSTimeout(new IJSCallback() {
			@Override
			public void callBack() {
				startUp();
			}
		}, 50);
	}

    /**
     * Returns null until the rendered markup has been inserted into the page. startUp polls on
     * that null to know when to create the frame.
     */
    protected DivElement getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * Stores the value even when no frame exists yet, so init can apply it later. A negative value
     * is stored but not applied. Height listeners are notified on every call.
     */
    public void setHeight(final int height) {
        this.height = height;
        if (area != null && height >= 0) {
            area.getElement().getStyle().setHeight(height, Unit.PX);
        }
        fireHeightChanged();
    }

	/**
	 * Catches every exception so that a failure while refreshing the toolbar does not break the
	 * browser event handler that triggered it.
	 */
	private void handleChange(final NativeEvent nativeEvent) {
		try {
			handleChangeInternal(nativeEvent);
		} catch (final Exception e) {
			GWT.log("Error while updating toolbar buttons.", e);
		}
	}

	/**
	 * Resizes the frame, schedules a delayed model copy, saves the selection for MSIE, and then
	 * refreshes the toolbar. The refresh runs inside a selection transaction so the toolbar's many
	 * queries share one selection object.
	 */
	private void handleChangeInternal(final NativeEvent nativeEvent) {
		autoResize();

		final String type = nativeEvent == null ? null : nativeEvent.getType();
		// Classifies events by substring. For example, "mousedown" and "click" count as mouse
		// events and "keyup" does not; a null event (the MSIE control-select path) is not one. The
		// result lets the delayed copy be skipped when copying on click is disabled.
		final boolean isMouseEvent = type != null
				&& (type.contains("click") || type.contains("mouse"));
		lazyCopyValueToModel(isMouseEvent);

		rememberIESelection();

		startSelectionTransaction();
		try {
			getToolbar().handleSelectionChange();
		} finally {
			finishSelectionTransaction();
		}

    }

	/**
	 * Returns false for modifier and navigation keys and for Ctrl+A and Ctrl+C, which change no
	 * content, and true for every other key. For example, a letter key gives true and the Home key
	 * gives false.
	 */
	private boolean isChangingKeyEvent(final NativeEvent nativeEvent) {
		final int code = nativeEvent.getKeyCode();
		final boolean result = !(code == KeyCodes.KEY_ALT
				|| code == KeyCodes.KEY_CTRL || code == KeyCodes.KEY_DOWN
				|| code == KeyCodes.KEY_END || code == KeyCodes.KEY_ESCAPE
				|| code == KeyCodes.KEY_HOME || code == KeyCodes.KEY_LEFT
				|| code == KeyCodes.KEY_PAGEDOWN
				|| code == KeyCodes.KEY_PAGEUP || code == KeyCodes.KEY_RIGHT
				|| code == KeyCodes.KEY_SHIFT || code == KeyCodes.KEY_UP
				|| (nativeEvent.getCtrlKey() && code == KeyCodes.KEY_A) || (nativeEvent
						.getCtrlKey() && code == KeyCodes.KEY_C));
		return result;
	}

    /**
     * Tears down the frame before the parent deregisters, then lowers the shared editor counter
     * without letting it go below zero.
     */
    @Override
    public void unregistered() {
        unregister();
		super.unregistered();
		if (editorsCount != null && editorsCount > 0) {
			editorsCount--;
		}
    }

	/**
	 * Acts only when a frame exists and sets area to null at the end, so repeated calls are
	 * harmless. Disposed listeners are notified once before and once after teardown. JavaScript
	 * errors in either block are ignored so that teardown always reaches the reset.
	 */
	private void unregister() {
        if (area != null) {
            fireDisposed();
            try {
				// The MSIE body handlers are detached only when the frame still has a document and
				// a body, because setEventHandler(String, ...) dereferences the body.
				if (JSUtil.isMSIE && getDocument() != null) {
                    setEventHandler(getDocument().getDocumentElement(), "onscroll", null); //$NON-NLS-1$
                    if (getDocument().getBody() != null) {
                        setEventHandler("oncopy", null); //$NON-NLS-1$
                        setEventHandler("oncut", null); //$NON-NLS-1$
                        setEventHandler("onpaste", null); //$NON-NLS-1$
                        setEventHandler("ondragstart", null); //$NON-NLS-1$
                        setEventHandler("oncontrolselect", null); //$NON-NLS-1$
                        setEventHandler("onresizeend", null); //$NON-NLS-1$
                    }
                }
            } catch (JavaScriptException e) {
            }
            try {
                // Kills the frame, then detaches the widget from RootPanel and its parent and
                // removes the element itself, so no copy of the iframe stays in the page.
                CydeviaGWTUtil.killFrame(getFrameElement());
                RootPanel.get().remove(area);
                area.removeFromParent();
                area.getElement().removeFromParent();
            } catch (JavaScriptException e) {
            }
            area = null;
            fireDisposed();
        }
    }

	/**
	 * Calls unregister first, so running init again replaces the previous frame instead of adding
	 * a second one. It resets all per-frame state, including lastSetReadOnly so read-only is
	 * applied again. It then builds the iframe, passing read-only into the formatter from the
	 * model, so the model must already exist. init2 runs later, from the area's initialize event.
	 */
	private void init() {
        unregister();
        first = true;
        initializationFinished = false;
        textWrittenToFrame = false;
        lastSetReadOnly = null;
        document = null;
        lastHeight = 0;

        area = new RichTextArea();
        IFrameElement element = IFrameElement.as(area.getElement());
        element.setFrameBorder(0);

        // Only a formatter implementing IRichTextAreaImpl gets the editor mode and the read-only
        // flag; any other formatter is used unchanged.
        Object formatter = area.getFormatter();
        if (formatter instanceof IRichTextAreaImpl) {
            IRichTextAreaImpl impl = (IRichTextAreaImpl) formatter;
            impl.setMode(IRichTextAreaImpl.Mode.RichTextEditor);
            impl.setReadOnly(model.isReadOnly());
        }

        area.setStyleName(css().Editor());

        if (height > 0) {
            area.setHeight(height + "px");
        }
        // Adds the widget to RootPanel so it is attached and its event handlers work, then moves
        // the iframe element into a padded div inside the container. The widget stays logically
        // attached to RootPanel, which is why unregister removes it from there.
        RootPanel.get().add(area);

        DivElement divElement = Document.get().createDivElement();
        getContainer().appendChild(divElement);
        divElement.getStyle().setPaddingTop(1, Unit.PX);
        divElement.getStyle().setPaddingLeft(1, Unit.PX);
        divElement.getStyle().setPaddingRight(3, Unit.PX);
        divElement.appendChild(area.getElement());

        area.getElement().getStyle().setBorderColor("#D2D7DA");
        area.getElement().getStyle().setBorderStyle(BorderStyle.SOLID);
        area.getElement().getStyle().setBorderWidth(1, Unit.PX);

        // The initialize event can arrive after the editor has been removed; the registration
        // check stops init2 from running against a detached editor.
        area.addInitializeHandler(new InitializeHandler() {
            @Override
            public void onInitialize(InitializeEvent event) {
                if (isRegisteredWithParents()) {
                    init2();
                }

            }
        });
		// A new ObjectActionsManager is built for each frame. getElementFromFrame and
		// getTextFromFrame call removeActions on it before reading HTML, so this must run before
		// any read of the frame content.
		objectActionsManager = new ObjectActionsManager(this, area);
	}

    /**
     * Runs once the iframe document exists, and the order matters. Clipboard handling and the init
     * callback come first, then the read-only state and the browser-specific setup. The model HTML
     * and stylesheet follow, then event handlers are attached. Only then is initialization marked
     * finished, followed by an auto-resize and the initialized notification. addAreaHandlers needs
     * getDocument to return a document here.
     */
    protected void init2() {
		DefaultClipboardEventHandlerProvider clipboardEventHandlerProvider = new DefaultClipboardEventHandlerProvider(
				this);
		setClipBoardEventHandlerProvider(clipboardEventHandlerProvider);		
        if (initCallback != null) {
            initCallback.callBack();
        }

        handleReadOnlyExceptDLE();

        // For MSIE the undo handler is created here. On other browsers it exists only if
        // resetUndoRedoHandler is called or the public field is set elsewhere, and the keydown
        // snapshot logic is skipped while it is null.
        if (JSUtil.isMSIE) {
            resetUndoRedoHandler();
        }
        if (!JSUtil.isMSIE && isWiki()) {
            getDocument().getBody().getStyle().setPadding(4, Unit.PX);
        }
        if (JSUtil.isFF) {
            
            // Errors from these editing commands are ignored so that an unsupported command does
            // not stop initialization.
            try {
                execCommand("enableInlineTableEditing", "false");
            } catch (Exception e) {
            }
            if (wiki) {
                try {
                    execCommand("styleWithCSS", "false");
                } catch (Exception e) {
                }
            }
        }

        // writeHtml also records the model's first value through rememberFistValue; this happens
        // before handlers are attached, so no keystroke can trigger a copy first.
        writeHtml();
        addStyleLink();

        addAreaHandlers();
        // From this point getDocument caches the frame document, and isInitialized returns true.
        initializationFinished = true;
        autoResize();
        fireInitialized();
    }

	public boolean isInitialized() {
		return initializationFinished;
	}

	/**
	 * Appends a stylesheet link to the frame's first HEAD element, if there is one. The file name
	 * depends on the wiki flag. The permutation strong name is added as a query parameter, so the
	 * URL changes whenever the compiled permutation changes.
	 */
	protected void addStyleLink() {
		// add styles
		NodeList<Element> heads = getDocument().getElementsByTagName("HEAD");
		if (heads != null && heads.getLength() > 0) {
			HeadElement head = HeadElement.as(heads.getItem(0));
			LinkElement styleLink = getDocument().createLinkElement();
			styleLink.setType("text/css");
			styleLink.setRel("stylesheet");
			String fileName = wiki ? "richtext_wiki.css" : "richtext.css";
			styleLink.setHref("/cydevia/ria/css/" + fileName + "?permutation="
					+ GWT.getPermutationStrongName());
			head.appendChild(styleLink);
		}
	}

	/**
	 * Null model data writes an empty frame; otherwise the model's text is written. The model must
	 * not be null here.
	 */
	private void writeHtml() {
        if (model.getData() == null) {
            writeHtml(null);
        } else {
            String newValue = model.getData().getText();
            writeHtml(newValue);
        }
    }

	/**
	 * Detaches the old handler's action listeners by giving it the two-null EMPTY array. It then
	 * builds a fresh handler with the constructor's state contributors and reconnects the current
	 * undo and redo listeners.
	 */
	public void resetUndoRedoHandler() {
		if (undoRedoHandler != null) {
			undoRedoHandler.setActionListeners(EMPTY);
		}
		undoRedoHandler = new RichTextUndoRedoHandler(this,
				undoRedoStateContributors);
		setupUndoRedoHandlerActionListeners();
	}

	/**
	 * One-shot restore. After restoring, the saved state is cleared, the editor is focused and the
	 * selection is saved for MSIE, so calling this again does nothing until rememberCursorState
	 * runs.
	 */
	public void restoreCursorState() {
		if (cursorState != null) {
			cursorState.restore();
			cursorState = null;
			focus();
			rememberIESelection();
		}

    }

    /**
     * redo selects slot 1 and otherwise slot 0; for example, setUndoRedoActionListener(r, true)
     * replaces only the redo listener. The array is pushed to the current handler at once, if one
     * exists.
     */
    public void setUndoRedoActionListener(Runnable actionListener, boolean redo) {
        int index = redo ? 1 : 0;
        undoRedoActionListeners[index] = actionListener;
        setupUndoRedoHandlerActionListeners();
    }

    /**
     * Does nothing while no handler exists; resetUndoRedoHandler calls it again once a handler is
     * created. fireStateChanged lets the new listeners receive the current undo and redo state.
     */
    private void setupUndoRedoHandlerActionListeners() {
        if (undoRedoHandler != null) {
            undoRedoHandler.setActionListeners(undoRedoActionListeners);
            undoRedoHandler.fireStateChanged();
        }
    }

	/**
	 * Returns the target element when it is an image, otherwise null, including when the target is
	 * not an element at all.
	 */
	protected Element isEventTargetImage(final NativeEvent event) {
		final EventTarget eventTarget = event.getEventTarget();
		if (Element.is(eventTarget)) {
			final Element targetEl = Element.as(eventTarget);
			if (RichTextDOMUtils.isImg(targetEl)) {
				return targetEl;
			}
		}
		return null;
	}

	/**
	 * Returns true for the arrow keys, Enter, Backspace, Delete, Page Up, Page Down and Tab, and
	 * false for all other keys.
	 */
	private boolean isKeyToForceUpdate(final KeyCodeEvent event) {
		final int keyCode = event.getNativeKeyCode();
		if (KeyCodeEvent.isArrow(keyCode) || keyCode == KeyCodes.KEY_ENTER
				|| keyCode == KeyCodes.KEY_BACKSPACE
				|| keyCode == KeyCodes.KEY_DELETE
				|| keyCode == KeyCodes.KEY_PAGEDOWN
				|| keyCode == KeyCodes.KEY_PAGEUP || keyCode == KeyCodes.KEY_TAB) {
			return true;
		}
		return false;
	}

    /**
     * Notified both from the frame's own scroll handler and from fireScrollEvent, in the order
     * they were added.
     */
    private List<ScrollListener> scrollListeners = new ArrayList<ScrollListener>();

    /**
     * Public flag. While it is set, handleDOMModificationEvent returns immediately;
     * executeIgnoringDOMModificationEvents sets it around a closure.
     */
    public boolean ignoreDOMModificationEvents;

    public void addScrollListener(ScrollListener scrollListener) {
        scrollListeners.add(scrollListener);
    }

    /**
     * Lets the top-level window process keyboard shortcuts, hides any cursor context icon, then
     * runs the usual change handling. All of this happens in one selection transaction that is
     * closed even on failure.
     */
    private void handleKeyUp(final KeyUpEvent event) {
        startSelectionTransaction();
        try {
            JWindow.getTopLevelWindow().handleKeyboardShortcutEvent(Event.as(event.getNativeEvent()));
            hideCurrentContextIcon();
            handleChange(event.getNativeEvent());
        } finally {
            finishSelectionTransaction();
        }
    }

    /**
     * When asked to, deletes any non-collapsed selected content first, so the returned range is
     * the caret at the former selection. It returns null unless the selection has exactly one
     * range.
     */
    public RangyRange getValidRange(boolean deleteSelectionContent) {
        if (deleteSelectionContent && !getRangySelection().isCollapsed()) {
            getRangySelection().deleteFromDocument();
        }
        return getRangyRange();
    }

    /**
     * Removes the selected content only when something is actually selected; a collapsed caret is
     * left unchanged.
     */
    public void deleteRange() {
        if (!getRangySelection().isCollapsed()) {
            getRangySelection().deleteFromDocument();
        }
    }

    /**
     * Attaches every event handler on the frame. It assumes getDocument is non-null, because
     * several handlers are installed on the frame document or its body.
     */
    private void addAreaHandlers() {
        area.addMouseDownHandler(new MouseDownHandler() {
            @Override
            public void onMouseDown(final MouseDownEvent event) {
                autoResize();
            }
        });

        // JavaScript errors from change handling on mouse down are ignored; handleChange already
        // catches and logs other exceptions.
        area.addMouseDownHandler(new MouseDownHandler() {
            @Override
            public void onMouseDown(final MouseDownEvent event) {
                try {
                    handleChange(event.getNativeEvent());
                } catch (JavaScriptException e) {
                }
            }
        });
		area.addMouseUpHandler(new MouseUpHandler() {

			@Override
			public void onMouseUp(final MouseUpEvent event) {
				// Runs only on the first mouse-up per frame, with JSUtil.isFF set and an editable
				// model. It inserts a dash and immediately undoes it, so the net content change is
				// intended to be none.
				if (first && JSUtil.isFF && !model.isReadOnly()) {
					area.getFormatter().insertHTML(
							"-");
					execCommand("undo", null);
					first = false;
				}

				try {
					handleChange(event.getNativeEvent());
				} catch (JavaScriptException e) {
				}
			}
		});
        area.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(final KeyUpEvent event) {
                handleKeyUp(event);
            }
        });

        // Key down is where undo snapshots are taken, before the key changes the document.
        // Shortcut keys are tried first, and a handled shortcut skips snapshotting and handleKey.
        // The transaction is closed in finally even after the early return.
        area.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(final KeyDownEvent event) {

                startSelectionTransaction();
                try {
                    if (handleShortcutKey(event)) {
                        return;
                    }

                    /**
                     * Snapshot only for specific keys. The key is caught on
                     * key down, so the state is snapshotted before the key
                     * reaches the document. This runs for every keystroke.
                     */
                    if (undoRedoHandler != null) {
                        // Delete and Backspace snapshot with continuation and pass their key as
                        // refKey. Enter snapshots without continuation. Navigation and modifier
                        // keys take no snapshot and run CursorMovingFixer instead. Any other key,
                        // such as a letter, snapshots with continuation and refKey -1.
                        boolean snap = true;
                        boolean allowsContinuation = true;
                        int keyCode = event.getNativeKeyCode();
                        int refKey = -1;
                        switch (keyCode) {
                        case KeyCodes.KEY_DELETE:
                        case KeyCodes.KEY_BACKSPACE:
                            refKey = keyCode;
                            break;
                        case KeyCodes.KEY_ENTER:
                            allowsContinuation = false;
                            refKey = keyCode;
                            break;
                        case KeyCodes.KEY_ALT:
                        case KeyCodes.KEY_CTRL:
                        case KeyCodes.KEY_DOWN:
                        case KeyCodes.KEY_END:
                        case KeyCodes.KEY_ESCAPE:
                        case KeyCodes.KEY_HOME:
                        case KeyCodes.KEY_LEFT:
                        case KeyCodes.KEY_PAGEDOWN:
                        case KeyCodes.KEY_PAGEUP:
                        case KeyCodes.KEY_RIGHT:
                        case KeyCodes.KEY_SHIFT:
                        case KeyCodes.KEY_TAB:
                        case KeyCodes.KEY_UP:
                            snap = false;
                            break;
                        }

                        // Ctrl+C only copies, so it is treated as non-changing; since it then
                        // takes the else branch, CursorMovingFixer also runs for it.
                        if (event.isControlKeyDown() && keyCode == KeyCodes.KEY_C) {
                            snap = false;
                        }

                        if (snap) {
                            // The snapshot records the node containing the selection as its
                            // reference point.
                            Node refNode = getSelectionHelper().getSelectionParentNode();

                            undoRedoHandler.snapshot(
                                    allowsContinuation, false, refNode, refKey,
                                    false);
                        } else {
                            new CursorMovingFixer(JSRichTextEditor.this, event)
                                    .fixCursorMoving();
                        }
                    }

                    // Runs after the snapshot whether or not an undo handler exists, so the custom
                    // key handler and caret checks always see the key.
                    handleKey(event);
                } finally {
                    finishSelectionTransaction();
                }
            }
        });

        area.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                handleClick(event);
            }
        });
        // Losing focus copies the frame content into the model immediately, without waiting for
        // the 500 ms delayed copy.
        area.addBlurHandler(new BlurHandler() {
            @Override
            public void onBlur(final BlurEvent event) {
                copyValueToModel();
            }
        });

        // These control-selection and resize handlers exist only under JSUtil.isMSIE, and
        // unregister removes them under the same condition.
        if (JSUtil.isMSIE) {
            setEventHandler("oncontrolselect", new EventHandlerManager.IEventHandler() {
                @Override
                public boolean handle(final NativeEvent event) {
                    // A target that is not a node leaves the result true, so the control selection
                    // proceeds and the toolbar is refreshed.
                    final EventTarget target = event.getEventTarget();
                    boolean result = true;
                    if (Node.is(target)) {
                        final Node node = Node.as(event.getEventTarget());
                        result = handleControlSelection(node, event);
                    }
                    if (result) {
                        handleChange(null);
                    }
                    return result;
                }

                // Passes the node to the object actions manager, then walks from it up to the
                // body. If an image was selected inside an element whose id starts with the
                // work-item macro prefix, the caret is moved after that ancestor and the control
                // selection is cancelled.
                private boolean handleControlSelection(Node node,
                        final NativeEvent event) {
                    final boolean targetIsImage = RichTextDOMUtils
                            .isImg(node);

                    objectActionsManager.handleClick(node);
                    while (node != null && !RichTextDOMUtils.isBody(node)) {
						if (Element.is(node)) {
							final Element element = Element.as(node);
                            if (targetIsImage
                                    && element.getId() != null
											&& element
													.getId()
													.startsWith(
															"cydevia_wiki macro name=workitem;")) {
                                moveCursorAfterAndRestoreScrollLater(node);                                
                                event.preventDefault();

                                // cancel
                                return false;
                            }
                        }
                        node = node.getParentNode();
                    }
                    return true;

                }

                // Captures the scroll position now, then after a 1 ms timer moves the caret after
                // the node and restores the scroll. The move itself can scroll the frame.
                private void moveCursorAfterAndRestoreScrollLater(
                        final Node node) {
                    final RichTextScrollState scrollState = new RichTextScrollState(
                            JSRichTextEditor.this);
                    new CydeviaTimer() {
                        @Override
                        public void run() {
                            // Check because there is no cancel timer in unregister
                            // method and run method still may work while
                            // JSRichTextEditor is already unregistered
                            if (isRegisteredWithParents() && getDocument() != null) {
                                getSelectionHelper().moveCursorAfterNode(node);
                                scrollState.restore();
                            }
                        }
                    }.schedule(1);                    
                }
            });

            // After a resize, writes the image's rendered offset width and height as explicit
            // pixel styles; for example, a resized image showing 300 by 200 gets width 300px and
            // height 200px.
            setEventHandler("onresizeend", new EventHandlerManager.IEventHandler() {
                @Override
                public boolean handle(NativeEvent event) {
                    EventTarget target = event.getEventTarget();
                    if (Node.is(target)) {
                        Node node = Node.as(target);
                        if (RichTextDOMUtils.isImg(node)) {
                            Element img = Element.as(node);
                            img.getStyle().setWidth(img.getOffsetWidth(), Unit.PX);
                            img.getStyle().setHeight(img.getOffsetHeight(), Unit.PX);
                        }
                    }
                    return true;
                }
            });
        }

		// Attaches the scroll handler to the document element under JSUtil.isMSIE and to the
		// document otherwise, matching the target unregister clears. Each event is forwarded to
		// every scroll listener.
		setEventHandler(JSUtil.isMSIE ? getDocument()
				.getDocumentElement() : getDocument(), "onscroll", //$NON-NLS-1$
				new EventHandlerManager.IEventHandler() {
					@Override
					public boolean handle(final NativeEvent event) {
                        for (ScrollListener scrollListener : scrollListeners) {
							scrollListener.fireScrollEvent(event);
                        }
                        return true;
                    }
                });

		// Returns true, so the browser's own context menu is not suppressed.
		setEventHandler("oncontextmenu", //$NON-NLS-1$
				new EventHandlerManager.IEventHandler() {
					@Override
					public boolean handle(final NativeEvent event) {
						Node.as(event.getEventTarget());
                        return true;
                    }
                });

        // Installed only when JSUtil.isChrome is set and the model is editable at this point; it
        // replaces any key handler set earlier. On Enter inside a heading, it deletes the
        // selection and lets RichTextEnterKeyHandler decide whether the key is consumed.
        if (JSUtil.isChrome && !model.isReadOnly()) {
            setKeyHandler(new KeyHandler() {
                @Override
                public boolean handle(KeyEvent event) {
                    NativeEvent keyboardEvent = event.getNativeEvent();
                    int keyCode = keyboardEvent.getKeyCode();
                    if (keyCode == KeyCodes.KEY_ENTER) {
                        Node node = getSelectionHelper().getSelectionParentNode();
                        while (node != null && !RichTextDOMUtils.isBody(node)) {
                            if (RichTextDOMUtils.isHeading(node)) {
                                RangySelection selection = getRangySelection();
                                selection.deleteFromDocument();
                                return RichTextEnterKeyHandler
                                        .handleInHeading(JSRichTextEditor.this,
                                                (Element) node, event);
                            }
                            node = node.getParentElement();
                        }
                    }
                    return false;
                }
            });
        }

    }
    /**
     * Refreshes the toolbar and model copy, notifies click listeners, applies the focus fix, and
     * opens links only when the constructor's readOnly flag is false.
     */
    protected void handleClick(final ClickEvent event) {
		handleChange(event.getNativeEvent());
		fireClickListeners(event);

		fixMissingCursorInDescription(event);
    
     	if(!readOnly){//is editor really in edit mode?
     		handleLinks(event);
        
     	}

    }  
    
	/**
	 * Firefox: a click on an inactive part of the editor may not focus it, so
	 * the area is focused explicitly unless the click was inside a textarea.
	 * 
	 * @param event
	 */
	protected void fixMissingCursorInDescription(final ClickEvent event) {
		// Walks from the target up to the body, noting whether any ancestor is a textarea. Only
		// clicks outside textareas force focus onto the frame.
		if (JSUtil.isFF) {
			EventTarget eventTarget = event.getNativeEvent().getEventTarget();	
			if (Element.is(eventTarget)) {
				Node domNode = Element.as(eventTarget);
				boolean isTextAreaParent = false; 
				while(domNode != null && !"body".equalsIgnoreCase(domNode.getNodeName()))  {
					if(Element.is(domNode) && "textarea".equalsIgnoreCase(domNode.getNodeName())) isTextAreaParent = true;									
					domNode = domNode.getParentNode();
				}
				
				if (!isTextAreaParent) {
					area.setFocus(true);
				}
			}
		}
	}

	/**
	 * Restores the previous flag value rather than false, so nested calls keep ignoring events
	 * until the outermost call finishes. The closure's result is returned unchanged.
	 */
	public <T> T executeIgnoringDOMModificationEvents(Closure<T> closure) {
		boolean oldValue = ignoreDOMModificationEvents;
		try {
			ignoreDOMModificationEvents = true;
			return closure.execute();
		} finally {
			ignoreDOMModificationEvents = oldValue;
		}
	}
	
	/**
	 * Skips the work when ignoring is on, the event is null or it has no target. The flag is
	 * raised during the checks and then set back to false, not to its earlier value.
	 */
	private void handleDOMModificationEvent(NativeEvent event) {
		if (ignoreDOMModificationEvents || event == null
				|| event.getEventTarget() == null) {
			return;
		}
		try {
			ignoreDOMModificationEvents = true;
			Node node = Node.as(event.getEventTarget());
			// A top-level temporary element sitting directly in the body ends handling early.
			if (ModuleHomeMacroUtil.isTopLevelTemporaryElement(node)) {
				if (node.getParentNode() == node.getOwnerDocument()
						.getBody()) {
					return;
				}
			}
			Node topLevel = RichTextDOMUtils.getTopLevelParentNode(node);
			if (!ModuleHomeWIRenderer.isEditorWorkingContainer(topLevel)) {
				return;
			}
		} finally {
			ignoreDOMModificationEvents = false;
		}
	}  
    
    /**
     * Formats the rendered size as width x height; for example, an image 120 pixels wide and 80
     * high gives "120x80".
     */
    private String getImageSize(final Element imgElement) {
        return new StringBuilder(String.valueOf(imgElement
				.getOffsetWidth())).append("x")
				.append(imgElement.getOffsetHeight()).toString();
    }

    /**
     * When JSUtil.isFF is set, only left clicks are handled. The walk starts at the clicked
     * element and checks it plus at most ten ancestors for an anchor. A found anchor is opened
     * with its own target and a full browser chrome feature string. For example, a click on bold
     * text inside a link finds the link two levels up.
     */
    protected void handleLinks(final ClickEvent event) {
        int button = event.getNativeEvent().getButton();
		
		if (NativeEvent.BUTTON_LEFT != button && JSUtil.isFF) {
			return;
		} 

        Element clickedElement = Element.as(event.getNativeEvent().getEventTarget());
        
        Node domNode = clickedElement;
        if (domNode != null) {
        	int loop = 10;
            while (domNode != null && !isAnchor(domNode) && loop > 0) {
                domNode =  domNode.getParentNode();
                loop--;
            }
            
            if (domNode != null && isAnchor(domNode)) {
                AnchorElement link = (AnchorElement)Element.as(domNode);
                
                // getHref gives the browser-resolved address, while the raw attribute keeps the
                // text as written; the raw value is checked for a leading fragment marker.
                String href = link.getHref(); 
                String rawHref = link.getAttribute("href");
                
                // Fragment-only hrefs are made relative to the application path; for example "#x"
                // becomes "/cydevia/#x".
                if(rawHref != null && rawHref.startsWith("#")){
                	href = "/cydevia/" + rawHref;
                }
                
	            // A missing href is passed as an empty string so openInWindow never receives null.
	            JSUtil.openInWindow(
	            		( href  != null ) ? href  : "",  
	            		link.getTarget(),
	                    "toolbar=yes,location=yes,status=yes,menubar=yes,scrollbars=yes,resizable=yes");
            }
        }
    }
    
    private boolean isAnchor(final Node node) {
    	if (node != null && "a".equalsIgnoreCase(node.getNodeName())) { //$NON-NLS-1$
            return true;            
        }
    	return false;
    }

    /**
     * Matches on key code plus exact Ctrl and Shift state; Alt and Meta are not compared, so
     * Ctrl+Alt+K still triggers a Ctrl+K shortcut.
     */
    public static final class ShortcutKey {
        final int keyCode;
        final boolean ctrl;
        final boolean shift;

        public ShortcutKey(int keyCode, boolean ctrl, boolean shift) {
            this.keyCode = keyCode;
            this.ctrl = ctrl;
            this.shift = shift;
        }

        /**
         * Both modifiers must match exactly; for example, a Ctrl+S shortcut is not triggered by
         * Ctrl+Shift+S.
         */
        public boolean isTriggered(final KeyCodeEvent event) {
            if (ctrl == event.isControlKeyDown()
                    && shift == event.isShiftKeyDown()
                    && keyCode == event.getNativeKeyCode()) {
                return true;
            }
            return false;
        }
    }

    /**
     * Shortcut handlers keyed by native key code and grouped by modifier. A Ctrl+Shift shortcut is
     * stored in both the ctrl and the shift map.
     */
    private HashMap<Integer, ShortcutKeyHandler> noModifierShortcutKeys = new HashMap<Integer, ShortcutKeyHandler>();
    private HashMap<Integer, ShortcutKeyHandler> ctrlShortcutKeys = new HashMap<Integer, ShortcutKeyHandler>();
    private HashMap<Integer, ShortcutKeyHandler> shiftShortcutKeys = new HashMap<Integer, ShortcutKeyHandler>();
    
    private RichTextCursorState cursorState;
    
	/**
	 * Starts at -1; the value is only stored and read outside this class's shown methods.
	 */
	protected int previousHeadingOrWILevel = -1;
    /**
     * Null means read-only has not yet been applied to the current frame. init resets it so a new
     * frame's body always gets its contentEditable set.
     */
    private Boolean lastSetReadOnly;
    private DiagramDialog diagramDialog;
    /**
     * Depth of nested selection transactions. sharedSelection is reused only while this is above
     * zero and is dropped when it returns to zero.
     */
    private int nestedSelectionTransactionCounter;
    private RangySelection sharedSelection;
    /**
     * When true, the delayed model copy is skipped for changes triggered by mouse events; key and
     * other changes still copy.
     */
    private boolean disableCopyValueToModelOnClick;
    
    private JSWorkItem workitem;

	private boolean forceDirty;

	private String scrollingParentAreaId;

    /**
     * A later handler for the same key code and map replaces the earlier one. For example,
     * registering Ctrl+K and then Ctrl+Shift+K leaves only the second in the ctrl map for that
     * key.
     */
    public void registerShortcutKeyHandler(final ShortcutKeyHandler shortcutKeyHandler) {
        final ShortcutKey shortcutKey = shortcutKeyHandler.getShortcutKey();
        if (shortcutKey.ctrl) {
            ctrlShortcutKeys.put(shortcutKey.keyCode, shortcutKeyHandler);
        }
        if (shortcutKey.shift) {
            shiftShortcutKeys.put(shortcutKey.keyCode, shortcutKeyHandler);
        }
        if (!shortcutKey.ctrl && !shortcutKey.shift) {
            noModifierShortcutKeys.put(shortcutKey.keyCode, shortcutKeyHandler);
        }

    }

    /**
     * Chooses the map by Ctrl first, then Shift; with neither pressed, Alt or Meta makes it give
     * up. The handler found must still match exactly through isTriggered, and it consumes the key
     * only when execute returns true. For example, Ctrl+Shift+K looks in the ctrl map and needs a
     * handler registered with both modifiers.
     */
    private boolean handleShortcutKey(final KeyDownEvent event) {
        final HashMap<Integer, ShortcutKeyHandler> shortcutKeys;
        if (event.isControlKeyDown()) {
            shortcutKeys = ctrlShortcutKeys;
        } else if (event.isShiftKeyDown()) {
            shortcutKeys = shiftShortcutKeys;
        } else {
            if (event.isMetaKeyDown() || event.isAltKeyDown()) {
                return false;
            }
            shortcutKeys = noModifierShortcutKeys;
        }
        final ShortcutKeyHandler shortcutKeyHandler = shortcutKeys.get(event.getNativeKeyCode());
        if (shortcutKeyHandler != null && shortcutKeyHandler.getShortcutKey().isTriggered(event)) {
            if (shortcutKeyHandler.execute()) {
                event.preventDefault();
                event.stopPropagation();
                return true;
            }
        }
        return false;
    }

    /**
     * Notifies listeners in registration order after the click's change handling has run.
     */
    protected void fireClickListeners(final ClickEvent event) {
        for (final Listener listener : listeners) {
            listener.onClick(event);
        }
    }

	/**
	 * Calls a function on the page's rangy object; handleKey reaches this only when the workbench
	 * init data has debug set.
	 */
	private native void simulateRangyError() /*-{
		$wnd.rangy._lordi(); 
	}-*/;

 	/**
 	 * The debug check runs first, then the custom key handler, which can consume the key.
 	 * Otherwise, with a collapsed caret, it walks up from the caret's container. Inside the
 	 * internal test-steps div the key's default action is prevented, and a table macro or
 	 * test-steps table ends the walk first with the key left alone.
 	 */
 	private void handleKey(final KeyEvent event) {

		// shift + ctrl + F12
		if (Workbench.getInstance().getInitData() != null
				&& Workbench.getInstance().getInitData().debug
				&& event.isShiftKeyDown() && event.isControlKeyDown()
				&& event.getNativeEvent().getKeyCode() == 123) {
			simulateRangyError();
		}

        if (keyHandler != null && keyHandler.handle(event)) {
            event.preventDefault();
            event.stopPropagation();
            return;
        }
		// Uses the selection shared in the current transaction. It is null when the selection does
		// not have exactly one range, and then no caret checks run.
		RangyRange range = getRangyRangeSharedInTansaction();
		if (range != null && range.isCollapsed()) {
			for (Node target = range.getStartContainer(); target != null; target = target.getParentNode()) {
				if (Element.is(target)) {
					Element element = Element.as(target);
					if (element.getTagName().equalsIgnoreCase("div")
							&& "cydevia_editor_field=_internal_testSteps".equalsIgnoreCase(element.getId())) { //$NON-NLS-1$ //$NON-NLS-2$
						event.preventDefault();
						break;
					}
					if (element.getTagName().equalsIgnoreCase("table") //$NON-NLS-1$
							&& ("cydevia_wiki macro name=table".equalsIgnoreCase(element.getId()) //$NON-NLS-1$
							|| "cydevia_teststeps_table".equalsIgnoreCase(element.getId()))) { //$NON-NLS-1$
						break;
					}
				}
			}
			return;
        }
    }

    /**
     * Only grows the frame. With height 150, a body scroll height of 420 sets the height to 420,
     * while a scroll height of 100 leaves it at 150. The body-height update then runs whether or
     * not auto-resize is on.
     */
    private void autoResize() {
        if (autoResize && getDocument() != null) {
            final Document frameDocument = getDocument();
            if (frameDocument.getBody() != null) {
                final int scrollHeight = frameDocument.getBody()
                        .getScrollHeight();
                if (scrollHeight > height) {// only in case of greater
                    // height
                    setHeight(frameDocument.getBody().getScrollHeight());
                }
            }
        }
        updateBodyHeightForIE10(height);
    }

    /**
     * Runs only when isIE10 is true and the height differs from the last one applied; the body
     * gets the height minus 16, for example 404 for a height of 420.
     */
    private void updateBodyHeightForIE10(int height) {
        if (CydeviaGWTUtil.isIE10() && lastHeight != height && getDocument() != null && getDocument().getBody() != null) {
            getDocument().getBody().getStyle().setHeight(height - 16, Unit.PX);
            lastHeight = height;
        }
    }

    /**
     * When auto-resize is off, the frame follows the parent's offset height minus 40; for example,
     * a 500 pixel parent gives a 460 pixel frame. Size listeners are notified after the superclass
     * handling.
     */
    @Override
    public void sizeChanged() {
        if (getContainer() != null) {
            final Element parentNode = (Element) getContainer().getParentNode();
            if (parentNode != null && !autoResize) {
                setHeight(parentNode.getOffsetHeight() - 40);
            }
        }
        super.sizeChanged();
        fireSizeChanged();
    }

    /**
     * Focuses the frame if it exists and then re-applies the model's read-only state, which is why
     * focus() and restoreIESelection also re-sync read-only.
     */
    public void activate() {
        if (area != null) {
            area.setFocus(true);
        }

        handleReadOnlyExceptDLE();
    }

    /**
     * Applies to non-wiki editors only. The formatter always receives the model's read-only flag,
     * while the body's contentEditable is changed only when the flag differs from the last value
     * applied; a null model counts as editable.
     */
    public void handleReadOnlyExceptDLE() {
        if (area != null && !isWiki()) {
            boolean readOnly = model != null && model.isReadOnly();
            final Object formatter = area.getFormatter();
            if (formatter instanceof IRichTextAreaImpl) {
                final IRichTextAreaImpl impl = (IRichTextAreaImpl) formatter;
                impl.setReadOnly(readOnly);
            }
            Document bodyDocument = getDocument();
            if (bodyDocument != null) {
                if (lastSetReadOnly == null || lastSetReadOnly != readOnly) {
                    GWT.log("handleReadOnlyExceptDLE " + readOnly);
                    CydeviaGWTUtil.setContentEditable(
                            bodyDocument.getBody(), !readOnly);
                }
                lastSetReadOnly = readOnly;
            }
        }
    }

	/**
	 * Checks the constructor's readOnly flag, not the model's. When it is set, every command
	 * except copy returns false without reaching the document.
	 */
	public boolean execCommand(final String command, final String value) {
		// read only editor "allows" for copy
		if (!"copy".equals(command) && isReadOnly()) {
			return false;
		}
		return execCommandImpl(getDocument(), command, value);
	}

    /**
     * Any exception thrown by the browser's execCommand is turned into a false result.
     */
    protected native static boolean execCommandImpl(Document document, String command, String value) /*-{
		try {
			return document.execCommand(command, false, value);
		} catch (e) {
			return false;
		}
    }-*/;

    /**
     * Returns null when there is no frame. After initialization the frame document is cached until
     * render or init clears it; before that, each call reads the document from the iframe afresh.
     */
    public Document getDocument() {
        if (area == null) {
            return null;
        }
        if (initializationFinished) {// once initialized, the content document is cached
            if (document == null) {
                document = getContentDocument(area.getElement());
            }
            return document;
        } else {
            return getContentDocument(area.getElement());
        } 
    }

    /**
     * Uses contentDocument when the browser provides it, and otherwise the document of
     * contentWindow.
     */
    private native Document getContentDocument(final Element iframe) /*-{
		return iframe.contentDocument ? iframe.contentDocument : iframe.contentWindow.document;
    }-*/;

    /**
     * Prefers contentWindow; otherwise it derives the window from the frame document's defaultView
     * or parentWindow.
     */
    private native Object getContentWindow(final Element iframe) /*-{
		if (iframe.contentWindow) {
			return iframe.contentWindow;
		} 
		var doc = iframe.contentDocument ? iframe.contentDocument : iframe.contentWindow.document;
		return doc.defaultView || doc.parentWindow;		
	}-*/;

    public Object getFrameWindow() {
        return area != null ? getContentWindow(area.getElement()) : null;
    }

    /**
     * Does nothing without a frame. Null or whitespace-only HTML becomes an empty string, so "   "
     * clears the frame. Only a successful write records the first value and marks the frame as
     * written; a failure is logged.
     */
    private void writeHtml(final String html) {
        String newValue = html;
        if (area == null) {
            return;
        }
        if (newValue == null || newValue.trim().length() == 0) {
            newValue = ""; //$NON-NLS-1$
        }
        try {
            area.setHTML(newValue);
            rememberFistValue();
            textWrittenToFrame = true;
        } catch (final JavaScriptException e) {
            Logger.error("Exception in writing HTML to iframe: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

	/**
	 * Runs once per editor. If the user has not modified the model, the HTML read back from the
	 * frame becomes both the old and the current data. Both then hold the frame's own form of the
	 * markup rather than the text originally passed in, so the model does not look changed
	 * afterwards.
	 */
	private void rememberFistValue() {
		if (!firstValueRemembered) {
			try {
				if (!model.isModified()) {
					final JSText textFromFrame = getTextFromFrame();
					model.setOldData(textFromFrame);
					try {
						// updateByMe stops the model listener from writing this same HTML back
						// into the frame.
						updateByMe = true;
						model.setData(textFromFrame != null ? new JSText(
								textFromFrame.getText(), true, false) : null);
					} finally {
						updateByMe = false;
					}
				}
				firstValueRemembered = true;
			} catch (final JavaScriptException e) {
				Logger.error("Exception in reading HTML from iframe: " + e.getMessage(), e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Keeps at most one pending copy at a time, 500 ms after the first request. Later requests
	 * while one is pending are dropped along with their isMouseEvent value. For example, a key-up
	 * at 0 ms schedules a copy, a mouse-down at 200 ms is ignored, and the copy runs at 500 ms as
	 * a non-mouse change.
	 */
	public void lazyCopyValueToModel(final boolean isMouseEvent) {
		if (model == null) {
			return;
		}

		if (model.isReadOnly()) {
			return;
		}

		if (timerHandle == null) {
			timerHandle = JSContext.setJSTimeout(new IJSCallback() {
				@Override
				public void callBack() {
					if (!isRegisteredWithParents()) {
						return;
					}
					if (!isMouseEvent || !disableCopyValueToModelOnClick) {
						copyValueToModel();
					}
					timerHandle = null;
				}
			}, 500);
		}
	}

    /**
     * Returns the body itself, or a detached div holding the body HTML without a leading style
     * element, or null when the body is empty or holds only a style element. It applies the same
     * emptiness rules as getTextFromFrame.
     */
    private Element getElementFromFrame() {
        objectActionsManager.removeActions();
        final Document document = getDocument();
        if (document == null) {
            return null;
        }
        
        String innerHtml = document.getBody().getInnerHTML();
        // With JSUtil.isFF set, a body whose whole HTML is a single <br> counts as empty.
        if (JSUtil.isFF && "<br>".equals(innerHtml)) {
            innerHtml = null;
        }
        if (innerHtml == null || innerHtml.trim().length() == 0) {
            // An empty wiki frame under JSUtil.isFF gets a paragraph inserted so typing starts
            // inside a paragraph; the method still returns null for this call.
            if (wiki && JSUtil.isFF) {
                try {
                    execCommand(INSERT_HTML, "<p class=\"paragraph\">");
                } catch (JavaScriptException e) {
                }
            }
            return null;
        }
        final Node firstChild = document.getBody().getFirstChild();
        final boolean firstChildIsStyle = "style".equalsIgnoreCase(firstChild.getNodeName()); //$NON-NLS-1$
        if (document.getBody().getLastChild() == firstChild && firstChildIsStyle) {
            return null;
        }
        if (firstChildIsStyle) {// drop the leading style element
            final DivElement div = document.createDivElement();
            div.setInnerHTML(innerHtml);
            if ("style".equalsIgnoreCase(div.getFirstChild().getNodeName())) {
                div.getFirstChild().removeFromParent();
            }
            return div;
        }
        return document.getBody().getFirstChildElement().getParentElement();
    }

    /**
     * Removes the object action decorations before reading, so they never reach the model. Empty
     * content gives null. A leading style element is stripped through a detached div copy. For
     * example, a style element followed by <p>x</p> gives "<p>x</p>", and a body holding only a
     * style element gives null.
     */
    private JSText getTextFromFrame() {
        objectActionsManager.removeActions();
        final Document document = getDocument();
        if (document == null) {
            return null;
        }
        
        String innerHtml = document.getBody().getInnerHTML();
        if (JSUtil.isFF && "<br>".equals(innerHtml)) {
            innerHtml = null;
        }
        if (innerHtml == null || innerHtml.trim().length() == 0) {
            if (wiki && JSUtil.isFF) {
                try {
                    execCommand(INSERT_HTML, "<p class=\"paragraph\">");
                } catch (JavaScriptException e) {
                }
            }
            return null;
        }
        final Node firstChild = document.getBody().getFirstChild();
        final boolean firstChildIsStyle = "style".equalsIgnoreCase(firstChild.getNodeName()); //$NON-NLS-1$
        if (document.getBody().getLastChild() == firstChild && firstChildIsStyle) {
            return null;
        }
        if (firstChildIsStyle) {// drop the leading style element
            final DivElement div = document.createDivElement();
            div.setInnerHTML(innerHtml);
            if ("style".equalsIgnoreCase(div.getFirstChild().getNodeName())) {
                div.getFirstChild().removeFromParent();
            }
            return new JSText(div.getInnerHTML(), true, false);
        }
        return new JSText(innerHtml, true, false);
    }

    /**
     * Does nothing without a model, for a read-only model, or before HTML has been written to the
     * frame. The copy runs with updateByMe set so the model listener does not echo the value back
     * into the frame. A JavaScript error is logged and the model left as it was.
     */
    public void copyValueToModel() {
        if (model == null || model.isReadOnly() || !textWrittenToFrame) {
            return;
        }
        if (getDocument() != null) {
            try {
                try {
                    updateByMe = true;
                    model.setData(getTextFromFrame());
                } finally {
                    updateByMe = false;
                }
            } catch (final JavaScriptException e) {
                Logger.error("Exception in reading HTML from iframe: " + e.getMessage()); //$NON-NLS-1$
            }
        }
    }

    public AttachmentsManager getAttachmentsManager() {
        return attachementsManager;
    }

    /**
     * Needs an attachments manager, and otherwise does nothing. Any previous dialog is
     * deregistered before a new one is built. The bookmark is saved before the dialog takes focus
     * away from the frame.
     */
    protected void showInsertImageDialog() {
        if (attachementsManager == null) {
            return;
        }
        if (insertImageDialog != null) {
            unRegisterChild(insertImageDialog);
        }
        activate();
        insertImageDialog = new JSImageDialog(createImageCreator());
        registerChild(insertImageDialog);
        registerBookmark();
        insertImageDialog.show();
    }

    /**
     * Both insert paths check registration first and snapshot for undo before changing content. A
     * newly uploaded file is added as an attachment, and any existing attachment's URL under that
     * file name is looked up beforehand. addedAndReplacedImage throws
     * UnsupportedOperationException.
     */
    public JSImageDialog.ImageCreator createImageCreator() {
        return new JSImageDialog.ImageCreator() {
            @Override
            public void addedImage(final String fileName, final String fileTitle,
                                   final String tempFilePath) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                if (undoRedoHandler != null) {
                    undoRedoHandler.snapshot(false);
                }
                final JSAttachment attachment = attachementsManager.getAttachments()
                        .getAttachmentByFileName(fileName);
                String oldAttachmentURL = null;
                if (attachment != null) {
                    oldAttachmentURL = attachment.getAttachmentUrl();
                }
                final String url = attachementsManager.addAttachment(fileName,
                        fileTitle, tempFilePath);
                insertImage(url, oldAttachmentURL);
            }

            @Override
            public void reusedImage(String attachmentUrl) {
                if (!isRegisteredWithParents()) {
                    return;
                }
                if (undoRedoHandler != null) {
                    undoRedoHandler.snapshot(false);
                }
                insertImage(attachmentUrl, null);
            }

            @Override
            public Attachments getImages() {
                return attachementsManager.getAttachments();
            }

            @Override
            public InvalidChars getInvalidChars() {
                return InvalidChars.FILE;
            }

            @Override
            public boolean showAttachmentsTitle() {
                return true;
            }

            @Override
            public boolean checkIfFileAlreadyExists() {
                return false;
            }

            @Override
            public void addedAndReplacedImage(@NotNull JSAttachment attachment) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Focuses the frame and restores the saved MSIE selection so the image lands where the caret
     * was. The image is inserted at the single current range without deleting selected content. If
     * no single range exists, nothing is inserted, but the model copy still runs.
     */
    protected void insertImage(final String url, final String oldAttachmentSvnBrowserURL) {
        activate();
        if (!JSUtil.isMSIE) {
            focus();
        }
        restoreIESelection();

        final ImageElement imageElement = getDocument().createImageElement();
        imageElement.setSrc(url);
        RangyRange validRange = getValidRange(false);
        if (validRange != null) {
            validRange.insertNode(imageElement);
        }        
        copyValueToModel();
    }

    /**
     * The dialog callback snapshots for undo, adds the diagram's data and image files as
     * attachments, inserts the image by its new URL, and clears the stored dialog so closeDialogs
     * ignores it.
     */
    protected void showInsertDiagramDialog(JSDiagramEditor editor) {
    	
        diagramDialog = (DiagramDialog) ClientUiContext.getInstance().service().diagrams().createDialog(editor, new ICallback<Diagram>() {
            @Override
            public void callback(final Diagram diagram) {
                final String dataAttachmentFileName = diagram.getDataAttachmentFileName();
                final String imageAttachmentFileName = diagram.getImageAttachmentFileName();
                if (undoRedoHandler != null) {
                    undoRedoHandler.snapshot();
                }
                attachementsManager.addAttachment(dataAttachmentFileName, null, diagram.getDataTemporaryFile());
                String imageUrl = attachementsManager.addAttachment(imageAttachmentFileName, null, diagram.getImageTemporaryFile());
                insertImage(imageUrl, null);
                diagramDialog = null;
            }
        }); 
    }

    /**
     * Only under JSUtil.isMSIE: focuses the frame and saves a bookmark of the current position. A
     * JavaScript error leaves the previous bookmark in place.
     */
    public void registerBookmark() {
        if (JSUtil.isMSIE) {
            focus();
            try {
                lastBookmark = JSUtil.getBookMark(getDocument());
            } catch (JavaScriptException e) {
            }
        }
    }

    /**
     * After removing the node, copies the content to the model immediately and refreshes the
     * toolbar; a null node changes nothing.
     */
    public void removeElementFromParent(final Node node) {
        if (node != null) {
            node.removeFromParent();
            copyValueToModel();
            toolbar.handleSelectionChange();
        }
    }

    /**
     * Takes an undo snapshot and then inserts by the browser-specific route: range insertion when
     * isIE11 is true, the formatter on older MSIE, and the inserthtml command elsewhere. Every
     * route ends with a resize, an immediate model copy and a toolbar refresh.
     */
    public void insertHTML(String html) {
        if (undoRedoHandler != null) {
            undoRedoHandler.snapshot(false);
        }
        if (JSUtil.isMSIE) {
            if (CydeviaGWTUtil.isIE11()) {
                insertHTMLforIE11(html);
            } else {
                getFormatter().insertHTML(html);
            }
        } else {
            focus();
            try {
                execCommand(INSERT_HTML, html);
            } catch (Exception e) {
                //NOP
            }
        }
        autoResize();
        copyValueToModel();
        updateToolbar();
    }

	/**
	 * Restores the saved selection, deletes any selected content, and inserts the HTML wrapped in
	 * a new span at the caret. Errors are logged and the content is left unchanged.
	 */
	private void insertHTMLforIE11(String html) {
		try {
			restoreIESelection();
			RangyRange range = getValidRange(true);
			if (range!=null) {
                SpanElement linkContainer = getDocument().createSpanElement();
                linkContainer.setInnerHTML(html);
                range.insertNode(linkContainer);
            }
		} catch (Exception e) {
			GWT.log("Error inserting html: " + html, e);
		}
	}

    /**
     * Focusing is the same as activate, which also re-applies the read-only state.
     */
    @Override
    @Deprecated
    public void focus() {
        activate();
    }

    /**
     * Listeners are kept in a list, so adding the same listener twice makes it receive each event
     * twice.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void fireHeightChanged() {
        for (Listener listener : listeners) {
            listener.heightChanged(height);
        }
    }

    private void fireSizeChanged() {
        for (Listener listener : listeners) {
            listener.sizeChanged();
        }
    }

    /**
     * unregister calls this both before and after teardown, so listeners receive disposed twice
     * per teardown.
     */
    private void fireDisposed() {
        for (Listener listener : listeners) {
            listener.disposed();
        }
    }

    private void fireInitialized() {
        for (Listener listener : listeners) {
            listener.initialized();
        }
    }

    @Override
    public JSEditorModel<JSText> getModel() {
        return model;
    }

    /**
     * The value passed in is ignored, and isEditOnDemand returns true on every call.
     */
    @Override
    public void setEditOnDemand(boolean newValue) {

    }

    @Override
    public boolean isEditOnDemand() {
        return true;
    }

    @Override
    public Element getJDOM() {
        return getContainer();
    }
    
    /**
     * Immutable holder for a command name, its user-interface flag and its value.
     */
    public static class CommandEdit {
		private String command;
		private boolean userInterface;
		private String value;

		public CommandEdit(String command, boolean userInterface, String value) {
			this.command = command;
			this.userInterface = userInterface;
			this.value = value;
		}

		public String getCommand() {
			return this.command;
		}

		public boolean getUserInterface() {
			return this.userInterface;
		}

		public String getValue() {
			return this.value;
		}
	}

    /**
     * Replaces any previous model. Its listener rewrites the frame only for changes not made by
     * this editor, writing an empty frame for null data or null text. Read-only changes update
     * toolbar visibility. The toolbar starts visible only for an editable model.
     */
    @Override
    public JSEditorModel<JSText> createModel(final JSText originalValue, final String fieldName,
                                             final IAllowedValues allowedValues, final boolean readOnly, final boolean multiValued,
                                             final boolean removeMulti, final boolean required) {
        model = new JSEditorModel<JSText>(originalValue, fieldName, allowedValues, readOnly, multiValued, removeMulti, required);
        model.addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                if (!updateByMe) {
                    if (model.getData() == null) {
                        writeHtml(""); //$NON-NLS-1$
                    } else {
                        String newValue = model.getData().getText();
                        if (newValue == null) {
                            newValue = ""; //$NON-NLS-1$
                        }
                        writeHtml(newValue);
                    }
                }
            }

            @Override
            public void readOnlyChanged() {
                handleReadOnlyChanged();
            }
        });

        toolbar.setVisible(!readOnly);
        return model;
    }

    /**
     * Hides the toolbar for a read-only model and shows it otherwise; activate then applies the
     * new state to the frame.
     */
    protected void handleReadOnlyChanged() {
        toolbar.setVisible(!model.isReadOnly());
        activate();
    }

    /**
     * Polls every 50 ms until the rendered container is in the page and then runs init. There is
     * no retry limit, so polling continues while the container is absent.
     */
    private void startUp() {
        if (getContainer() != null) {
            init();
        } else {
            JSContext.setJSTimeout(new IJSCallback() {
                @Override
                public void callBack() {
                    startUp();
                }
            }, 50);
        }
    }

    /**
     * An element counts as empty unless it has visible text, is an image or table, or has a
     * non-empty child. A text or other non-element node counts as empty when its value is only
     * whitespace. For example, a paragraph holding a non-breaking space and a <br> is empty, while
     * one holding an <img> is not.
     */
    private static boolean isNodeEmpty(Node node) {
        if (Element.is(node)) {
            Element element = Element.as(node);
            String innerText = stripWhitespaces(element.getInnerText()).trim();

            if (!innerText.isEmpty()) {
                return false;
            }

            if ("img".equalsIgnoreCase(element.getTagName())) { //$NON-NLS-1$
                //it's not empty because it has an image
                return false;
            }
            if ("table".equalsIgnoreCase(element.getTagName())) //tables are never treated as empty //$NON-NLS-1$
            { return false; }

            for (int i = 0; i < element.getChildCount(); i++) {
                if (!isNodeEmpty(element.getChild(i))) {
                    return false;
                }
            }
        } else {
            String nodeValue = node.getNodeValue().trim();
            nodeValue = stripWhitespaces(nodeValue);
            if (!nodeValue.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Removes the literal &nbsp; entity text, spaces, tabs, newlines and the non-breaking space
     * character; for example, "a &nbsp;b" becomes "ab". Carriage returns are not removed.
     */
    private static String stripWhitespaces(String text) {
        String stripped = text.replaceAll("&nbsp;", "");
        stripped = stripped.replaceAll(" ", "");
        stripped = stripped.replaceAll("\t", "");
        stripped = stripped.replaceAll("\n", "");
        stripped = stripped.replaceAll("\u00A0", "");
        return stripped;
    }

    /**
     * Flushes the frame content into the model and refreshes the toolbar only after the first
     * value was recorded and while the container is still in the page. Errors are ignored, and
     * there is never a validation message.
     */
    @Override
    public String validate() {
        if (firstValueRemembered && Document.get().getElementById(containerId) != null) {
            try {
                copyValueToModel();
                toolbar.handleSelectionChange();
            } catch (final Exception e) {
            }
        }
        return null;
    }

    @Override
    public void setMultiEditStyle() {

    }

    /**
     * Stored, and applied at once to the frame when one exists.
     */
    @Override
    public void setTabIndex(int index) {
        this.tabIndex = index;
        if (area != null) {
            area.setTabIndex(index);
        }
    }

    public List<WikiNode> createWikiNodeFrom(final Element childNode, final String nodeName,
                                             final String wikiNodeName, final Map<String, String> parameters) {
        return toolbar.createWikiNodeFrom(childNode, nodeName, wikiNodeName, parameters);
    }

    public void updateToolbar() {
        toolbar.handleSelectionChange();
    }

    public void setLivedocType(String type) {
        toolbar.setLivedocType(type);
    }

    public JSRichTextToolbar getToolbar() {
        return toolbar;
    }

    public void setToolbar(JSRichTextToolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Converts the frame content to plain text, normalizes CRLF to LF, collapses doubled newlines,
     * and writes the text back as escaped HTML with line formatting.
     */
    public void removeAllFormatting() {
        JSText textFromFrame = getTextFromFrame();
        DivElement divElement = Document.get().createDivElement();
        divElement.setInnerHTML(textFromFrame.getText());
        String text = RichTextDOMUtils.convertHTMLToPlain(divElement);
        text = JSSharedUtil.replaceAllSimple(text, "\r\n", "\n");
        text = JSSharedUtil.replaceAllSimple(text, "\n\n", "\n");
        Document doc = getDocument();
        doc.getBody().setInnerHTML(HTMLBuilder.escapeWithFormatting2(text));
    }

    public RichTextArea.Formatter getFormatter() {
        return area != null ? area.getFormatter() : null;
    }

    /**
     * Returns null when the selection is null or has zero or several ranges; only a single range
     * is returned.
     */
    public RangyRange getRangyRange() {
        final RangySelection selection = getRangySelection();
        if (selection != null && selection.getRangeCount() == 1) {
            return selection.getRangeAt(0);
        }
        return null;
    }

    public RangyRange createRangyRange() {
        return RangyRange.create(getDocument());
    }

    public SelectionIE getSelectionIE() {
        return SelectionIE.get(getDocument());
    }

    public TextRange createTextRange() {
        final SelectionIE selection = getSelectionIE();
        if (selection == null) {
            return null;
        }
        return selection.createRange();
    }

    public RangySelection getRangySelection() {
        return RangySelection.get(getFrameWindow());
    }

    /**
     * Saves the frame's current selection and keeps the last one in a field as well as returning
     * it.
     */
    public RangySelection.SavedSelection saveSelection() {
        lastSavedSelection = new RangySelection.SavedSelection(getFrameWindow());
        return lastSavedSelection;
    }

    public Element getFrameElement() {
        return area != null ? area.getElement() : null;
    }

    /**
     * Hides the current icon at once; the new one is stored only after 1000 ms and only if the
     * editor is still registered. This method does not show the new icon itself.
     */
    public void setCurrentCursorAction(final RichTextCursorContextIcon cursorAction) {
        hideCurrentContextIcon();
        new CydeviaTimer() {
            @Override
            public void run() {
                if (!isRegisteredWithParents()) {
					return;
				}
                cursorContextIcon = cursorAction;
            }
        }.schedule(1000);
    }

    public void hideCurrentContextIcon() {
        if (cursorContextIcon != null) {
            cursorContextIcon.hide();
            cursorContextIcon = null;
        }
    }
    
    /**
     * Captures the current cursor state and clears the remembered selection parent node. If
     * capture fails, the exception is swallowed and the previous state is kept.
     */
    public void rememberCursorState() {
    	try {
			cursorState = new RichTextCursorStateImpl(this);
			lastSelectionParentNode = null;
		} catch (Exception e) {
			//NOP
		}
    	
    }

	/**
	 * Scrolls the frame document to the element with the given id; an unknown id does nothing.
	 */
	public void scrollToId(String id) {
		Document doc = getDocument();
		Element element = doc.getElementById(id);
		if (element != null) {
			JSUtil.scrollTo(getDocument(), element);
		}
	}

	/**
	 * Each call builds a new handler from the provider; init2 installs the default provider on
	 * every frame start.
	 */
	public void setClipBoardEventHandlerProvider(
			IClipboardEventHandlerProvider provider) {
		clipboardEventHandler = new ClipboardEventHandler(provider, this);
	}

	public ClipboardEventHandler getClipboardEventHandler() {
		return clipboardEventHandler;
	}
	
	public ObjectActionsManager getObjectActionsManager() {
		return objectActionsManager;
	}

    /**
     * Convenience overload that targets the frame body, so the frame document and its body must
     * exist.
     */
    public void setEventHandler(final String evtType, final EventHandlerManager.IEventHandler evtHandler) {
        setEventHandler(getDocument().getBody(), evtType, evtHandler);
    }

	/**
	 * The frame window is passed only when isIE is true; the string is the prefix
	 * EventHandlerManager receives for this registration.
	 */
	public void setEventHandler(Node elem, final String evtType,
			final EventHandlerManager.IEventHandler evtHandler) {
		EventHandlerManager.setEventHandler(elem, evtType, evtHandler,
				CydeviaGWTUtil.isIE() ? getFrameWindow() : null, "JSRichTextEditor_setEventHandler_"); //$NON-NLS-1$
	}

	private void addEventListener(final Node elem, final String evtType,
			final EventHandlerManager.IEventHandler evtHandler) {
		EventHandlerManager.addEventListener(elem, evtType, evtHandler,
				"JSRichTextEditor_addEventListener_");
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}
	/**
	 * Only under JSUtil.isMSIE. With isIE11 it keeps the current single Rangy range. Otherwise it
	 * keeps a duplicate of the text range, or null for a control selection. A JavaScript error
	 * leaves the previously saved selection.
	 */
	public void rememberIESelection() {
        if (JSUtil.isMSIE) {
            try {
                if (CydeviaGWTUtil.isIE11()) {
                    ie11Selection = getRangyRange();
                } else {
                    SelectionIE selectionIE = getSelectionIE();
                    if (selectionIE.getType() != com.cydevia.alm.ui.client.gwt.SelectionIE.Type.Control) {
                        ieSelection = selectionIE.createRange().duplicate();
                    } else {
                        ieSelection = null;
                    }
                }
            } catch (JavaScriptException e) {
            }
        }
    }

    /**
     * Under JSUtil.isMSIE it focuses the frame and reapplies the saved selection for that browser
     * version; an old-style range is not applied while a control selection is active. Every path
     * returns null.
     */
    public RangyRange restoreIESelection() {
        if (JSUtil.isMSIE) {
            activate();
            if (CydeviaGWTUtil.isIE11()) {
                if (ie11Selection != null) {
                    getRangySelection().setSingleRange(ie11Selection);
                }
            } else {
                if (ieSelection != null && getSelectionIE().getType() != com.cydevia.alm.ui.client.gwt.SelectionIE.Type.Control) {
                    ieSelection.select();
                }
            }
            return null;
        } else {
            return null;
        }
    }

	/**
	 * Inside a transaction the first successful read is cached and reused until the outermost
	 * transaction ends. If the first read throws, the saved MSIE selection is restored and the
	 * read retried once. Outside a transaction every call reads afresh.
	 */
	public RangySelection getRangySelectionSharedInTansaction() {
		if (sharedSelection == null && nestedSelectionTransactionCounter > 0) {
			try {
				sharedSelection = getRangySelection();
			} catch (final Exception e) {
				restoreIESelection();
				sharedSelection = getRangySelection();
			}
		}
		return sharedSelection != null ? sharedSelection : getRangySelection();
	}

	/**
	 * Returns the single range of the shared selection, or null when it has zero or several
	 * ranges.
	 */
	public RangyRange getRangyRangeSharedInTansaction() {
		final RangySelection selection = getRangySelectionSharedInTansaction();
		if (selection.getRangeCount() == 1) {
			return selection.getRangeAt(0);
		}
		return null;
	}

	/**
	 * Must be paired with finishSelectionTransaction; callers in this class make the pair with
	 * try/finally.
	 */
	public void startSelectionTransaction() {
		nestedSelectionTransactionCounter++;
	}

	/**
	 * Drops the cached selection once the counter reaches zero or below, so the next event reads a
	 * fresh selection.
	 */
	public void finishSelectionTransaction() {
		nestedSelectionTransactionCounter--;
		if (nestedSelectionTransactionCounter <= 0) {
			sharedSelection = null;
		}
	}

    public void disableCopyValueToModelOnClick(boolean disable) {
        disableCopyValueToModelOnClick = disable;
    }

	/**
	 * Sends a destroy request for each held lock and ignores the results; the list is cleared at
	 * once without waiting for replies. Locks held by the object actions manager are released as
	 * well, and open dialogs are closed.
	 */
	public void releaseLocks() {
		for (ICydeviaLock lock : locks) {
			lockingService.destroyLock(lock, new RPCCallback<Boolean>() {
				@Override
				public void callback(Boolean result) {
				}
			});
		}
		locks.clear();
		if (objectActionsManager!=null) {
			objectActionsManager.releaseLocks();		
			objectActionsManager.closeDialogs();
		}
		closeDialogs();
	}
    
	private void closeDialogs() {
		// Closes the diagram dialog only if one is still stored and it has a dialog; the insert
		// callback clears the field after a diagram is inserted.
		if (diagramDialog!=null && diagramDialog.getDialog()!=null) {
			diagramDialog.getDialog().handleClose();
		}
	}

	public void addLock(ICydeviaLock result) {
		locks.add(result);
	}

	public List<ICydeviaLock> getLocks() {
		return locks;
	}
	
	public void setWorkItem(JSWorkItem workItem) {
		this.workitem = workItem;		
	}

	public JSWorkItem getWorkItem() {
		return workitem;
	}

	/**
	 * Ignored when no model has been created yet.
	 */
	public void setDirty(boolean dirty) {
		if(model != null)
			model.setDirty(dirty);
	}

	/**
	 * Lets outside code push a scroll event to the same listeners that the frame's own scroll
	 * handler notifies.
	 */
	public void fireScrollEvent(Event event) {
		for (ScrollListener scrollListener : scrollListeners) {
			scrollListener.fireScrollEvent(event);
		}
	}

	/**
	 * Only stores the id; this class reads it back solely through getParentScrollingAreaId.
	 */
	public void setParentScrollAreaId(String scrollingAreaId) {
		
			this.scrollingParentAreaId = scrollingAreaId;
			  
	}

	public String getParentScrollingAreaId() {
		

		return scrollingParentAreaId;
	}

	public void removeLock(ICydeviaLock lock) {
		locks.remove(lock);
	}

	@Override
	public void enableMappingSupport() {
		// currently noop
	}
}
