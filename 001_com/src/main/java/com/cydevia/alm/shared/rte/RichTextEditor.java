/*
 * Builds a rich-text editor from a toolbar stacked above an HTML-editing area in a vertical panel,
 * and keeps its HTML in step with a JSEditorModel in both directions. The widget tree is built on
 * the first getUiProxy call, and the area's initialize callback then adds the toolbar, event,
 * clipboard and DOM handlers. Model changes are written into the frame through writeHtml, while
 * edits in the frame flow back through copyValueToModel, usually debounced by a LazyExecutor.
 * Event handling runs through executeInContextInternal, which shares one RteEventContext per
 * outermost call and refreshes the toolbar when that context finishes. A static registry pairs
 * each area with its editor so the toolbar can be floated when a splitter moves.
 */
package com.cydevia.alm.shared.rte;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.dle.CaptionManager;
import com.cydevia.alm.shared.dle.toolbar.RichTextTableMenuProxy;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.rt.actions.TableContextMenuHandler;
import com.cydevia.alm.shared.rt.actions.table.RichTextTableResizer;
import com.cydevia.alm.shared.rt.clipboard.RichTextClipboardHandlerHelper;
import com.cydevia.alm.shared.rt.clipboard.RichTextCopyHandler;
import com.cydevia.alm.shared.rt.clipboard.RichTextCutHandler;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteHandler;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.generators.CaptionIdGenerator;
import com.cydevia.alm.shared.rte.actions.RteDiagramLockProvider;
import com.cydevia.alm.shared.rte.events.RteClickHandler;
import com.cydevia.alm.shared.rte.events.RteContextMenuHandler;
import com.cydevia.alm.shared.rte.events.RteControlSelectHandler;
import com.cydevia.alm.shared.rte.events.RteDOMModifiedHandler;
import com.cydevia.alm.shared.rte.events.RteEvent;
import com.cydevia.alm.shared.rte.events.RteEventHandler;
import com.cydevia.alm.shared.rte.events.RteKeyDownHandler;
import com.cydevia.alm.shared.rte.events.RteKeyPressHandler;
import com.cydevia.alm.shared.rte.events.RteKeyUpHandler;
import com.cydevia.alm.shared.rte.events.RteMouseDownHandler;
import com.cydevia.alm.shared.rte.events.RteMouseMoveHandler;
import com.cydevia.alm.shared.rte.events.RteMouseUpHandler;
import com.cydevia.alm.shared.rte.events.RteResizeEndHandler;
import com.cydevia.alm.shared.rte.events.RteScrollHandler;
import com.cydevia.alm.shared.rte.toolbar.RteToolbar;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.LazyExecutor;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.OuterScrollStateFactory;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.tracker.web.internal.shared.AttachmentsManager;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextEditor implements HasUiProxy {
    /**
     * Created eagerly with a back reference to this editor, so it exists before any UI is built.
     */
    private final RteUndoStack undoStack = new RteUndoStack(this);
    
    private JSEditorModel<JSText> model;
    
    private UiContext context;
    public static final String AREA_DEBUG_ID = "cydevia-rte-area-debug-id";
    
    private SharedPanel verticalPanel;
    private RteToolbar toolbar;
    private SharedRichTextArea area;
    
    /**
     * Becomes true at the end of the first onInitialize; later runs of onInitialize use it to
     * avoid adding the add-style listeners a second time.
     */
    private boolean areaInitialized;
    /**
     * Set once the model's HTML has been put into the frame; until then copyValueToModel does
     * nothing, so an empty frame never overwrites the model.
     */
    private boolean textWrittenToFrame;
    private boolean firstValueRemembered;
    
    /**
     * True only while this editor itself calls model.setData, so the model's dataChanged listener
     * does not write the same HTML back into the frame.
     */
    private boolean updateByMe;
    
    /**
     * Non-null only during an outermost executeInContextInternal call; nested calls reuse it
     * instead of opening a new area context.
     */
    private RteEventContext eventContext;
    private LazyExecutor lazyExecutor;
    
    private ModelObjectReference currentObjectReference;
    @NotNull
    private Map<ModelObjectReference, AttachmentsManager> attachmentManagers = new HashMap<ModelObjectReference, AttachmentsManager>();
    @Nullable
    private AttachmentsManager primaryAttachmentsManager;
    private ContextActionsManager contextActionsManager;
    private JSRichTextEditor.LinksManager linksManager;
    private String liveDocType;
    private IHTMLJsContainerWidget parentWidget;
    private ObjectLockProvider lockProvider;
    
    private RichTextTableResizer richTextTableResizer;
    private String parentScrollPaneId;
    private OuterScrollStateFactory outerScrollStateFactory;
    /**
     * Static and shared by every editor instance: it maps each registered area to its editor so
     * handleFloatingRichTextToolbar can reach all of them; entries are removed when the area
     * detaches.
     */
    private static Map<SharedRichTextArea, RichTextEditor> floatingPairs = new HashMap<SharedRichTextArea, RichTextEditor>();
    
    private CaptionManager captionManager;
    
    @Nullable
    private Runnable saveCallback;
    @Nullable
    private Runnable printCallback;
    
    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (verticalPanel == null) {
            this.context = context;
            this.verticalPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-rte-VerticalPanel");
            createArea(context);
            createLazyExecutor();
        }
        return verticalPanel;
    }
    
    private void createArea(@NotNull UiContext context) {
        // The CSS URL carries the permutation strong name as a query parameter, so each compiled
        // permutation requests its own URL for the content stylesheet.
        this.area = context.create().input().richTextArea(false).setStylePrimaryName("cydevia-rte-RichTextArea").ensureDebugId(AREA_DEBUG_ID).setCssUrl("/cydevia/gwt/gwt/cydevia/rte_content.css?permutation=" + context.permutationStrongName());
        // onInitialize runs from this callback, not here, because toolbar and handler setup need
        // the area to be ready.
        this.area.setInitializeHandler(new Runnable() {
            @Override
            public void run() {
                onInitialize();
            }
        });
        verticalPanel.add(area);
        // Applies a factory that setOuterScrollStateFactory may have stored before the area
        // existed; that setter handles the case where the area already exists.
        this.area.setOuterScrollStateFactory(outerScrollStateFactory);
    }
    
    /**
     * Can run more than once. Each run replaces the toolbar, context actions manager, table
     * resizer and lock provider, and the set-style handlers replace earlier ones, while add-style
     * listeners are added only on the first run.
     */
    private void onInitialize() {
        createToolbar();
        // The model and the area can become ready in either order: if createModel came first, the
        // content is written here, otherwise createModel calls initialize once areaInitialized is
        // true.
        if (model != null) {
            initialize();
        }
        autoResize();
        contextActionsManager = new ContextActionsManager(context, area, this);
        contextActionsManager.setParentScrollPaneId(parentScrollPaneId);
        richTextTableResizer = new RichTextTableResizer(this);
        
        final TableContextMenuHandler tableContextMenuHandler = new TableContextMenuHandler(context, area, new RichTextTableMenuProxy(this));
        
        if (!areaInitialized) {
            area.getHandlers().addClickHandler(new RteClickHandler(this));
            area.getHandlers().addKeyDownHandler(new RteKeyDownHandler(this));
            area.getHandlers().addKeyUpHandler(new RteKeyUpHandler(this));
            area.getHandlers().addKeyPressHandler(new RteKeyPressHandler(this));
            area.getHandlers().addMouseUpHandler(new RteMouseUpHandler(this));
            area.getHandlers().addMouseDownHandler(new RteMouseDownHandler(this));
            // The mouse-move handler and the scroll handler in addSpecialHandlers share the same
            // table resizer instance.
            area.getHandlers().addMouseMoveHandler(new RteMouseMoveHandler(this, richTextTableResizer));
            
            // Firefox gets the table context-menu handler on click, other browsers on mouse up.
            if (context.browserType().isFF()) {
                area.getHandlers().addClickHandler(new RteContextMenuHandler(this, tableContextMenuHandler));
            } else {
                area.getHandlers().addMouseUpHandler(new RteContextMenuHandler(this, tableContextMenuHandler));
            }
        }
        // Suppresses the browser's own context menu when the table menu can open on the clicked
        // node; the last argument tells it whether the model is editable.
        area.getHandlers().setContextMenuHandler(new RteEventHandler(this) {
            @Override
            protected void handleImpl(@NotNull RteEvent event) {
                HtmlNode target = event.getTarget();
                if (target != null && tableContextMenuHandler.canBeTriggered(target.asElement(), event.getBasicEvent(), !RichTextEditor.this.getModel().isReadOnly())) {
                    event.getBasicEvent().preventDefault();
                }
            }
        });
        
        addClipboardHandlers();
        addDOMHandlers();
        addFocusHandler();
        addSpecialHandlers();
        
        lockProvider = new RteDiagramLockProvider(context.currentUserId(), context, this);
        
        // Set last so the guarded listener registration above and in addDOMHandlers and
        // addFocusHandler runs only on the first pass.
        areaInitialized = true;
    }
    
    private void addSpecialHandlers() {
        area.getHandlers().setControlSelectHandler(new RteControlSelectHandler(this));
        area.getHandlers().setResizeEndHandler(new RteResizeEndHandler(this));
        area.getHandlers().setScrollHandler(new RteScrollHandler(this, richTextTableResizer));
    }
    
    /**
     * Removes any previous toolbar before inserting the new one at index 0, which keeps a single
     * toolbar above the area when onInitialize runs again.
     */
    private void createToolbar() {
        if (toolbar != null) {
            verticalPanel.remove(toolbar.getUiProxy());
        }
        toolbar = new RteToolbar(this, liveDocType);
        verticalPanel.insert(toolbar.getUiProxy(), 0);
        
        // Runs on every toolbar rebuild; the map is keyed by the area, so repeated calls keep one
        // entry, though each call adds another attach listener.
        supportForToolbarFloating();
    }
    
    private void addClipboardHandlers() {
        // One helper instance is shared by the copy, cut and paste handlers.
        RichTextClipboardHandlerHelper clipboardHelper = new RichTextClipboardHandlerHelper();
        area.getHandlers().setCopyHandler(new RichTextCopyHandler(this, clipboardHelper, area));
        area.getHandlers().setCutHandler(new RichTextCutHandler(this, clipboardHelper, area));
        area.getHandlers().setPasteHandler(new RichTextPasteHandler(this, clipboardHelper, area));
    }
    
    private void addFocusHandler() {
        if (!areaInitialized) {
            area.getHandlers().addFocusHandler(new RteEventHandler(this) {
                @Override
                protected void handleImpl(@NotNull RteEvent event) {
                    // reads the selection right on focus; the result itself is not used
                    event.getEventContext().getSelection();
                }
            });
        }
    }
    
    /**
     * A single handler instance receives character-data, node-inserted and node-removed events.
     */
    private void addDOMHandlers() {
        if (!areaInitialized) {
            RteDOMModifiedHandler domModifiedHandler = new RteDOMModifiedHandler(this);
            area.getHandlers().addDOMCharacterDataModifiedHandler(domModifiedHandler);
            area.getHandlers().addDOMNodeInsertedHandler(domModifiedHandler);
            area.getHandlers().addDOMNodeRemovedHandler(domModifiedHandler);
        }
    }
    
    private void createLazyExecutor() {
        // Each lazyExecute call schedules copyValueToModel 500 ms later; copyValueToModel cancels
        // any pending run itself, so an explicit copy is not repeated.
        lazyExecutor = new LazyExecutor(500, context, new Runnable() {
            @Override
            public void run() {
                copyValueToModel();
            }
        });
    }
    
    /**
     * Replaces the model on each call and registers the listener on the new model only; if the
     * area is already initialized, the new data is written to the frame at once.
     */
    public JSEditorModel<JSText> createModel(JSText data,
            String fieldLabel, IAllowedValues allowedValues,
            boolean readOnly, boolean canAdd, boolean canRemove,
            boolean required) {
        model = new JSEditorModel<JSText>(data, fieldLabel, allowedValues,
                readOnly, canAdd, canRemove, required);
        model.addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                // Skips writes caused by this editor's own setData calls and writes to a panel
                // that is not built or no longer attached.
                if (!updateByMe && verticalPanel != null && verticalPanel.isStillAttached()) {
                    writeHtml();
                }
            }
            
            @Override
            public void readOnlyChanged() {
                handleReadOnlyChanged();
            }
        });
        
        if (areaInitialized) {
            initialize();
        }
        
        return model;
    }
    
    /**
     * Writes the model's HTML, applies the read-only state, then opens a context without focusing
     * the area so the initial selection is not propagated; the toolbar is still fully updated at
     * the end.
     */
    private void initialize() {
        writeHtml();
        handleReadOnlyChanged();
        
        executeInContextInternal(false, true, new RunnableInContextWithResult<RteEventContext, Void>() {
            @Override
            @Nullable
            public Void run(@NotNull RteEventContext context) {
                context.doNotPropagateChangedSelection();
                return null;
            }
        });
    }
    
    /**
     * Read-only hides the toolbar and locks the area; each part is skipped if it has not been
     * created yet.
     */
    private void handleReadOnlyChanged() {
        boolean readOnly = model.isReadOnly();
        if (toolbar != null) {
            toolbar.setVisible(!readOnly);
        }
        if (area != null) {
            area.setReadOnly(readOnly);
        }
    }
    
    public JSEditorModel<JSText> getModel() {
        return model;
    }
    
    /**
     * Public entry for actions: it focuses the area first and does a full toolbar update when the
     * outermost context finishes.
     */
    public void executeInContext(@NotNull final RunnableInContext<RteEventContext> runnable) {
        executeInContextInternal(true, true, new RunnableInContextWithResult<RteEventContext, Void>() {
            @Override
            public Void run(@NotNull RteEventContext context) {
                runnable.run(context);
                return null;
            }
        });
    }
    
    @Nullable
    public <R> R executeInContextInternal(boolean focusAtStart, final boolean updateToolbarAtEnd, @NotNull final RunnableInContextWithResult<RteEventContext, R> runnable) {
        if (eventContext != null) {
            return runnable.run(eventContext);
        } else {
            return area.executeInContext(focusAtStart, false, new RunnableInContextWithResult<HtmlEventContext, R>() {
                @Override
                public R run(@NotNull final HtmlEventContext context) {
                    eventContext = new RteEventContext(context);
                    try {
                        return runnable.run(eventContext);
                    } finally {
                        eventContext.finish(new Runnable() {
                            @Override
                            public void run() {
                                eventProcessingFinished(updateToolbarAtEnd);
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Either updates the whole toolbar or only undo and redo, then hides the context popup if its
     * element has left the body. eventContext is cleared in finally so a failed toolbar update
     * cannot leave a stale context that later calls would reuse.
     */
    private void eventProcessingFinished(boolean updateToolbarAtEnd) {
        try {
            if (updateToolbarAtEnd) {
                toolbar.update(eventContext);
            } else {
                toolbar.updateUndoAndRedo(eventContext);
            }
            
            if (contextActionsManager != null) {
                contextActionsManager.hidePopupIfElementNoLongerInBody(eventContext);
            }
        } finally {
            eventContext = null;
        }
    }
    
    public void updateToolbar(@NotNull RteEventContext eventContext) {
        toolbar.update(eventContext);
    }
    
    
    /**
     * The area needs initializing before this; the dataChanged listener checks attachment first,
     * while initialize is reached only after the area is initialized.
     */
    private void writeHtml() {
        area.setContent(getHtmlFromModel());
        rememberFirstValue();
        textWrittenToFrame = true;
    }
    
    /**
     * Only on the first successful write and only when the model is unmodified: the HTML is read
     * back from the frame and stored as both old and current data, so the model starts from the
     * markup the frame holds. A JavaScriptException leaves the flag false, so the next writeHtml
     * tries again.
     */
    private void rememberFirstValue() {
        if (!firstValueRemembered) {
            try {
                if (!model.isModified()) {
                    JSText textFromFrame = getTextFromFrame();
                    model.setOldData(textFromFrame);
                    try {
                        updateByMe = true;
                        model.setData(textFromFrame != null ? new JSText(textFromFrame.getText(), true, false) : null);
                    } finally {
                        updateByMe = false;
                    }
                }
                firstValueRemembered = true;
            } catch (JavaScriptException e) {
                GWT.log("Exception in reading HTML from iframe: " + e.getMessage(), e);
            }
        }
    }
    
    @NotNull
    private String getHtmlFromModel() {
        JSText data = model.getData();
        // Null data and data with null text both become an empty string, so the frame is cleared
        // rather than left as is.
        String html = (data != null) ? data.getText() : "";
        if (html == null) {
            html = "";
        }
        return html;
    }
    
    private boolean saveCalled = false;
    
    /**
     * Ignored after save until resetSaveCalled, so edits made while a save is in progress do not
     * schedule another copy.
     */
    public void lazyCopyValueToModel() {
        if (saveCalled) {
            return;
        }
        lazyExecutor.lazyExecute();
    }
    
    /**
     * Every condition must hold before reading the frame: a model that is editable, an initialized
     * and attached area, and content already written into it. A JavaScriptException while reading
     * is logged and the model is left unchanged.
     */
    public void copyValueToModel() {
        lazyExecutor.cancel();
        if (model != null && !model.isReadOnly() && area != null && areaInitialized && textWrittenToFrame && area.isAttached()) {
            try {
                try {
                    updateByMe = true;
                    model.setData(getTextFromFrame());
                } finally {
                    updateByMe = false;
                }
            } catch (JavaScriptException e) {
                Logger.error("Exception in reading HTML from iframe: " + e.getMessage());
            }
        }
    }
    
    @Nullable
    private JSText getTextFromFrame() {
        String htmlFromArea = getHtmlFromArea();
        
        if (context.browserType().isFF() && "<br>".equals(htmlFromArea)) {
            htmlFromArea = null;
        }
        return HtmlUtils.isOnlyWhiteSpace(htmlFromArea) ? null : new JSText(htmlFromArea, true, false);
    }
    
    @NotNull
    private String getHtmlFromArea() {
        // Calls the area directly without focusing it, so it does not open an RteEventContext or
        // trigger a toolbar update.
        return area.executeInContext(false, false, new RunnableInContextWithResult<HtmlEventContext, String>() {
            @Override
            public String run(@NotNull HtmlEventContext eventContext) {
                return eventContext.getBody().getInnerHtml();
            }
        });
    }
    
    public void focus() {
        area.setFocus(true);
    }
    
    public void setTabIndex(int index) {
        area.setTabIndex(index);
    }
    
    @Nullable
    public String validate() {
        if (firstValueRemembered) {
            copyValueToModel();
        }
        return null;
    }
    
    public boolean handleShortcut(@NotNull SharedEvent event) {
        return toolbar.handleShortcut(event);
    }
    
    public void autoResize() {
        area.autoResize();
    }
    
    @NotNull
    public RteUndoStack getUndoStack() {
        return undoStack;
    }
    
    @Nullable
    public String getCurrentProjectId() {
        return currentObjectReference != null ? currentObjectReference.scope().projectId() : null;
    }
    
    @Nullable
    public ModelObjectReference getCurrentObjectReference() {
        return currentObjectReference;
    }
    
    public void setCurrentObjectReference(@NotNull ModelObjectReference value) {
        this.currentObjectReference = value;
    }
    
    public void setAttachmentManagers(@NotNull Map<ModelObjectReference, AttachmentsManager> managers) {
        this.attachmentManagers = managers;
    }
    
    @NotNull
    public Map<ModelObjectReference, AttachmentsManager> getAttachmentManagers() {
        return attachmentManagers;
    }
    
    @Nullable
    public AttachmentsManager getPrimaryAttachmentsManager() {
        return primaryAttachmentsManager;
    }
    
    public void setPrimaryAttachmentsManager(@Nullable AttachmentsManager primaryAttachmentsManager) {
        this.primaryAttachmentsManager = primaryAttachmentsManager;
    }
    
    @NotNull
    public ContextActionsManager getContextActionsManager() {
        return contextActionsManager;
    }
    
    public void setLivedocType(@Nullable String liveDocType) {
        this.liveDocType = liveDocType;
    }
    
    @Deprecated
    public void setParentWidget(@NotNull IHTMLJsContainerWidget parentWidget) {
        this.parentWidget = parentWidget;
    }
    
    @Deprecated
    @NotNull
    public IHTMLJsContainerWidget getParentWidget() {
        return parentWidget;
    }
    
    public void setLinksManager(@NotNull JSRichTextEditor.LinksManager linksManager) {
        this.linksManager = linksManager;
    }
    
    @Nullable
    public JSRichTextEditor.LinksManager getLinksManager() {
        return linksManager;
    }
    
    @Nullable
    public ObjectLockProvider getLockProvider() {
        return lockProvider;
    }
    
    private void supportForToolbarFloating() {
        area.addAttachListener(new SharedAttachEventHandler() {
            @Override
            public void onAttach() {
                // we will have attach in onInitialize
            }
            
            @Override
            public void onDetach() {
                floatingPairs.remove(area);
            }
        });
        
        floatingPairs.put(area, this);
    }
    
    public UiContext getUiContext() {
        return context;
    }
    
    @Nullable
    public SharedRichTextArea getArea() {
        return area;
    }
    
    /**
     * Repositions the toolbar of every registered editor for the given splitter position. A new
     * styler is built each time from the panel's current absolute top and bottom, and a
     * JavaScriptException for one editor is ignored so the rest are still updated.
     */
    public static void handleFloatingRichTextToolbar(int splitterPosition) {
        for (Map.Entry<SharedRichTextArea, RichTextEditor> entry : floatingPairs.entrySet()) {
            try {
                NewFloatToolbarStyler styler = new NewFloatToolbarStyler(entry.getValue());
                styler.update(splitterPosition);
            } catch (JavaScriptException e) {
                // swallow it
            }
        }
    }
    
    /**
     * Adapts the shared float styling to this editor by sending fixed-position changes to its
     * toolbar.
     */
    private static class NewFloatToolbarStyler extends FloatToolbarStyler {
        private RichTextEditor editor;
        
        public NewFloatToolbarStyler(@NotNull RichTextEditor editor) {
            super(editor.verticalPanel.getAbsoluteTop(), editor.verticalPanel.getAbsoluteBottom());
            this.editor = editor;
        }
        
        
        
        @Override
        protected void setFixedPosition(int relativePixels) {
            editor.toolbar.setFixedPosition(relativePixels);
        }
        
        @Override
        protected void removeFixedPosition() {
            editor.toolbar.removeFixedPosition();
        }
    }
    
    /**
     * Stored for the context actions manager that onInitialize creates, and passed on directly if
     * that manager already exists.
     */
    public void setParentScrollPaneId(@Nullable String parentScrollPaneId) {
        this.parentScrollPaneId = parentScrollPaneId;
        if (contextActionsManager != null) {
            contextActionsManager.setParentScrollPaneId(parentScrollPaneId);
        }
    }
    
    /**
     * Both targets are null until the area has initialized, so calls before that do nothing.
     */
    public void handleOutsideScroll() {
        if (contextActionsManager != null) {
            contextActionsManager.handleScroll();
        }
        if (richTextTableResizer != null) {
            richTextTableResizer.handleScroll();
        }
    }
    
    /**
     * Also kept in a field so createArea can apply it when the area does not exist yet.
     */
    public void setOuterScrollStateFactory(@Nullable OuterScrollStateFactory factory) {
        this.outerScrollStateFactory = factory;
        if (area != null) {
            area.setOuterScrollStateFactory(factory);
        }
    }
    
    @NotNull
    public CaptionManager getCaptionManager() {
        return captionManager;
    }
    
    public void createCaptionManager() {
        // Each call replaces the previous caption manager with a new one using a fresh id
        // generator.
        this.captionManager = CaptionManager.create(new CaptionIdGenerator(), context.localization());
    }
    
    public void setSaveCallback(@Nullable Runnable saveCallback) {
        this.saveCallback = saveCallback;
    }
    
    /**
     * Runs only once until resetSaveCalled: the flag is set first, the frame is copied to the
     * model immediately, then the optional callback runs, so the callback sees the latest text.
     */
    public void save() {
        if (saveCalled) {
            return;
        }
        saveCalled = true;
        lazyExecutor.executeNow();
        if (saveCallback != null) {
            saveCallback.run();
        }
    }
    
    public void setPrintCallback(@Nullable Runnable printCallback) {
        this.printCallback = printCallback;
    }
    
    public void print() {
        if (printCallback != null) {
            printCallback.run();
        }
    }
    
    public boolean saveCalled() {
        return saveCalled;
    }
    
    /**
     * Clears the flag and schedules a delayed copy, so edits made while saving reach the model.
     */
    public void resetSaveCalled() {
        saveCalled = false;
        lazyExecutor.lazyExecute();
    }
    
    @Nullable
    private AttachmentsManager documentAttachmentManager;
    
    public void setDocumentAttachmentManager(@NotNull AttachmentsManager documentAttachmentManager) {
        this.documentAttachmentManager = documentAttachmentManager;
    }
    
    @Nullable
    public AttachmentsManager getDocumentAttachmentManager() {
        return documentAttachmentManager;
    }
}
