/*
 * Holds one document's rendered editor content and wires it into a rich text area for editing.
 * initialize renders the document in a read-only transaction into page HTML, a client document,
 * wiki block HTML, a baseline of part ids and a caption manager. createArea then builds the area,
 * whose initialize callback loads that HTML, creates the helpers and registers the event handlers.
 * It then queues delayed steps for the initial selection, scrolling, numbering and wiki blocks.
 * update later swaps in the state of a freshly initialized instance and reruns those steps, so
 * initialize must have run before the area fires its initialize callback.
 */
package com.cydevia.alm.shared.dle;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;
import com.cydevia.alm.shared.dle.actions.DleDiagramLockProvider;
import com.cydevia.alm.shared.dle.document.DocumentRenderer;
import com.cydevia.alm.shared.dle.document.DocumentRendererParameters;
import com.cydevia.alm.shared.dle.events.DleClickHandler;
import com.cydevia.alm.shared.dle.events.DleScrollHandler;
import com.cydevia.alm.shared.dle.findandreplace.DleLazyFindService;
import com.cydevia.alm.shared.dle.findandreplace.DleLazyFindServiceImpl;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadHandler;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadHandlerImpl;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadService;
import com.cydevia.alm.shared.dle.lazyload.DleLazyLoadServiceImpl;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.DleChangesDetector;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.selection.DleSelectionState;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.CaptionNumberingHelper;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.rt.actions.TableContextMenuHandler;
import com.cydevia.alm.shared.rt.actions.TypeIconContextHandler;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.clipboard.CommonCopyHandler;
import com.cydevia.alm.shared.rt.clipboard.CommonCutHandler;
import com.cydevia.alm.shared.rt.clipboard.DocumentPasteHandler;
import com.cydevia.alm.shared.rt.clipboard.RichTextClipboardHandlerHelper;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.contextactions.TableResizer;
import com.cydevia.alm.shared.rt.document.ClientRichTextDocument;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartContextMenuHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartControlSelectHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartDOMModifiedHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartDOMRemovedHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyDownHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyPressHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartKeyUpHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartMouseDownHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartMouseMoveHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartMouseUpHandler;
import com.cydevia.alm.shared.rt.events.parts.CommonPartResizeEndHandler;
import com.cydevia.alm.shared.rt.parts.CommonContentModel;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.rt.toolbar.TableMenuProxyWithParts;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.JSObjectId;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Non-transient fields carry the rendered document state; transient fields are UI helpers that
 * exist only after createArea and the area's initialize callback.
 */
public class DleContentModel extends CommonContentModel {
    /**
     * Debug id given to the area in createArea.
     */
    public static final String AREA_DEBUG_ID = "cydevia-DLE-area-debug-id";

    private DleModel dleModel;

    /**
     * Rendered HTML from initialize; pushed into the area by onInitialize and again by update.
     */
    private String pageContent;
    private ClientRichTextDocument document;
    /**
     * Maps element ids to rendered wiki HTML; initializeWikiBlocks looks up elements by these keys
     * and runs scripts for them.
     */
    private Map<String, String> wikiContent;
    private CaptionManager captionManager;
    private DleChangesDetector changesDetector;
    /**
     * Result of document.checkQuery, shown as an alert after initialization when it is not blank.
     */
    private String errorMessage;

    /** Must not be accessed outside DLE. */
    transient SharedRichTextArea area;

    /**
     * Keeps addStandartGwtHandlers from adding its handlers twice if the area initializes again;
     * add-style registrations would otherwise stack up.
     */
    private transient boolean gwtHandlersAdded;
    private transient DleInContextExecutor executor;
    private transient CommonCopyHandler copyHandler;
    private transient CommonCutHandler cutHandler;
    private transient DleScrollHandler scrollHandler;

    private transient ContextActionsManager contextActionsManager;

    /**
     * Null until createSaveRequest or registerOverwrittenWorkItems creates it; update replaces it
     * with the other instance's map, which may itself be null.
     */
    private transient StrictMap<String, WorkItemReference> overwrittenWorkItemReferences;
    /**
     * Set through selectWorkItemOnInit; when present it wins over the "selection" navigation
     * parameter in selectInitialPart.
     */
    private transient WorkItemReference workItemToSelectOnInit;
    private transient ObjectLockProvider lockProvider;

    private transient TableResizer tableResizer;
    private transient TableContextMenuHandler tableContextMenuHandler;
    private transient DleCaptionNumberingManager captionNumberingManager;

    /**
     * These three lazy helpers are created in addSpecialHandlers only when document lazy load is
     * on, and stay null otherwise.
     */
    @Nullable
    private transient DleLazyLoadService lazyLoadService;

    @Nullable
    private transient DleLazyFindService lazyFindService;

    @Nullable
    private transient DleLazyLoadHandler lazyLoadHandler;

    /**
     * Leaves dleModel and changesDetector unset; only the public constructor sets them up.
     */
    private DleContentModel() {
    }

    /**
     * Creates the changes detector up front, so initialize can feed it the original part ids.
     */
    public DleContentModel(@NotNull DleModel newDleModel) {
        dleModel = newDleModel;
        changesDetector = new DleChangesDetector();
    }

    /**
     * @return references collector for further processing
     */
    @NotNull
    public DleReferencesCollector initialize(@NotNull final InternalReadOnlyTransaction transaction, @NotNull final InternalDocument document) {
        // A null home page HTML is rendered as an empty string further down.
        String html = document.getHomePageContentHtml();
        // Besides returning the query, this records errorMessage as a side effect.
        String query = checkQuery(document);
        String language = this.dleModel.getNavigationHelper().getLanguageWithCheck();

        DocumentRenderer documentRenderer = new DocumentRenderer(transaction, document, RichTextRenderTarget.EDITOR,
                new DocumentRendererParameters(query, language), dleModel.getLazyLoadParams());
        pageContent = documentRenderer.render(html != null ? html : "");

        // The client document, wiki content, part ids and caption ids all come from the one
        // renderer, so they describe the same render.
        this.document = documentRenderer.getRichTextDocument().toClientRichTextDocument();
        wikiContent = documentRenderer.getRichTextDocument().getWikiContent();
        // Records the ids of the parts as rendered, giving the detector its baseline for later
        // save requests.
        changesDetector.setOriginalPartIs(documentRenderer.getRichTextDocument().getParts().ids());
        changesDetector.setModel(dleModel);
        captionManager = CaptionManager.create(documentRenderer.getRenderingContext().getCaptionIdGenerator(), transaction.context().localization());

        // Returned for the caller to process further; this method keeps no reference to it.
        return documentRenderer.getRenderingContext().dle().getReferencesCollector();
    }

    @Nullable
    private String checkQuery(@NotNull InternalDocument document) {
        String query = dleModel.getNavigationHelper().getQuery();
        // errorMessage is set from the raw query even when that query turns out blank.
        errorMessage = document.checkQuery(query);
        // A blank or whitespace-only query becomes null, so the renderer gets no query at all.
        if (StringUtils.isEmptyTrimmed(query)) {
            return null;
        } else {
            return query;
        }
    }

    @NotNull
    SharedRichTextArea createArea(@NotNull final UiContext context) {
        area = context.create().input().richTextArea(true).setStylePrimaryName("cydevia-dle-RichTextArea")
                .ensureDebugId(AREA_DEBUG_ID);
        // The init page URL carries the permutation strong name of the UI context.
        area.setSrc("/cydevia/webcontent/dle_init.jsp?permutation=" + context.permutationStrongName());

        // The executor must exist before any callback runs, because the later steps all go through
        // executeInContext.
        executor = new DleInContextExecutor(this);
        addInitializeHandler(context);
        addResizeHandler();
        return area;
    }

    private void addResizeHandler() {
        // On each resize of the area, the decoration model recomputes the body margin.
        area.setResizeHandler(new Runnable() {

            @Override
            public void run() {
                dleModel.getDecorationModel().updateBodyMargin();
            }
        });
    }

    private void addInitializeHandler(@NotNull final UiContext context) {
        // Setup is deferred until the area reports that it is initialized; createArea itself loads
        // no content.
        area.setInitializeHandler(new Runnable() {

            @Override
            public void run() {
                onInitialize(context);
            }
        });
    }

    private void onInitialize(@NotNull final UiContext context) {
        // Content is loaded first, so the helpers and handlers created below work on the rendered
        // parts.
        area.setContent(pageContent);

        contextActionsManager = new ContextActionsManager(context, area, getDleModel());
        captionNumberingManager = new DleCaptionNumberingManager();

        tableResizer = new TableResizer(getDleModel(), area);
        TypeIconContextHandler typeIconHandler = new TypeIconContextHandler(context, area, this);
        tableContextMenuHandler = new TableContextMenuHandler(context, area, new TableMenuProxyWithParts(getDleModel()));

        // Handlers are registered after the helpers they take are built; typeIconHandler and
        // tableContextMenuHandler are passed in.
        addStandartGwtHandlers(typeIconHandler, tableContextMenuHandler);
        addDOMHandlers();
        addClipboardHandlers();
        addSpecialHandlers(typeIconHandler);

        // The lock provider is created last, after the delayed post-initialization steps have been
        // queued.
        dleModel.onInitialize();
        afterInit(context);
        lockProvider = new DleDiagramLockProvider(context.currentUserId(), context, dleModel);
    }

    private void addSpecialHandlers(@NotNull TypeIconContextHandler typeIconHandler) {
        area.getHandlers().setControlSelectHandler(new CommonPartControlSelectHandler<DleEventContext>(getDleModel()));
        area.getHandlers().setResizeEndHandler(new CommonPartResizeEndHandler<DleEventContext>(dleModel));
        // The scroll handler must exist before the lazy load handler, which takes it as an
        // argument.
        scrollHandler = new DleScrollHandler(dleModel, typeIconHandler, tableResizer);
        area.getHandlers().setScrollHandler(scrollHandler);
        scrollHandler.addVisibilityListener(new DleContentModelVisibilityListener(this));
        // The lazy load services and handler exist only in lazy load mode; their getters rely on
        // this.
        if (dleModel.getLazyLoadParams().isDocumentLazyLoad()) {
            lazyLoadService = new DleLazyLoadServiceImpl(dleModel);
            lazyFindService = new DleLazyFindServiceImpl(dleModel);
            lazyLoadHandler = new DleLazyLoadHandlerImpl(dleModel, scrollHandler);
        }
    }

    public void showTypeIconAndDecoration(@NotNull DlePart part) {
        // Placeholder parts get neither decoration nor a type icon.
        if (part.isPlaceholder()) {
            // if part is placeholder - do not decorate it or show type icon
            return;
        }
        // DOM events are ignored while decoration and icons change the DOM, so the DOM handlers do
        // not react to those changes. The finally block turns them back on even if showing fails.
        area.getHandlers().ignoreDomEvents(true);
        try {
            if (part instanceof WorkItemOrHeadingPart) {
                dleModel.getDecorationModel().onPartShow((WorkItemOrHeadingPart) part);
            }
            part.getTypeIconHelper().showTypeIcon(true);
        } finally {
            area.getHandlers().ignoreDomEvents(false);
        }
    }

    private void addStandartGwtHandlers(@NotNull final TypeIconContextHandler typeIconHandler,
            @NotNull final TableContextMenuHandler tableContextMenuHandler) {
        if (!gwtHandlersAdded) {
            area.getHandlers().addKeyDownHandler(new CommonPartKeyDownHandler<DleEventContext>(getDleModel()));
            area.getHandlers().addKeyUpHandler(new CommonPartKeyUpHandler<DleEventContext>(getDleModel()));
            area.getHandlers().addKeyPressHandler(new CommonPartKeyPressHandler<DleEventContext>(getDleModel()));
            // Two mouse-up handlers are added, this context-menu one and the plain one below; both
            // stay registered.
            area.getHandlers().addMouseUpHandler(new CommonPartContextMenuHandler<DleEventContext>(getDleModel(), tableContextMenuHandler));
            area.getHandlers().addClickHandler(new DleClickHandler(getDleModel(), typeIconHandler));
            area.getHandlers().addMouseDownHandler(new CommonPartMouseDownHandler<DleEventContext>(getDleModel()));
            area.getHandlers().addMouseUpHandler(new CommonPartMouseUpHandler<DleEventContext>(getDleModel()));
            area.getHandlers().addMouseMoveHandler(new CommonPartMouseMoveHandler<DleEventContext>(getDleModel(), tableResizer));
            // The browser's default context menu is suppressed only when the table context menu
            // can be triggered for the target. A null target keeps the default menu.
            area.getHandlers().setContextMenuHandler(new CommonPartEventHandler<CommonEventContextWithParts>((CommonModel) getDleModel(), true) {

                @Override
                protected void handle(@NotNull AbstractEvent<CommonEventContextWithParts> event) {
                    HtmlNode target = event.getTarget();
                    if (target != null) {
                        if (tableContextMenuHandler.canBeTriggered(target.asElement(), event.getBasicEvent(), event.getEventContext().getSelection().isEditable())) {
                            event.getBasicEvent().preventDefault();
                        }
                    }
                }
            });

            gwtHandlersAdded = true;
        }
    }

    private void afterInit(@NotNull final UiContext context) {
        // Runs the post-initialization work 10 ms later instead of inside the initialize callback.
        context.browserProxy().scheduleTimeout(10, new Runnable() {

            @Override
            public void run() {
                afterInitImpl(context);
            }
        });
    }

    private void afterInitImpl(@NotNull final UiContext context) {
        executeInContext().internal(true, true, new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {

                // The "selection" navigation parameter holds a work item path, turned into a
                // reference in selectInitialPart.
                String objectUri = dleModel.getNavigationHelper().getParameters().get("selection");
                selectInitialPart(context, objectUri);

                scrollHandler.update(context);
            }
        });
        // The body margin is refreshed and any query error is alerted outside the executor run.
        dleModel.getDecorationModel().updateBodyMargin();
        if (!StringUtils.isEmptyTrimmed(errorMessage)) {
            context.browserProxy().alertLater(errorMessage);
        }
        // Numbering setup is queued with a longer delay than the wiki block step below.
        context.browserProxy().scheduleTimeout(20, new Runnable() {

            @Override
            public void run() {
                executeInContext().normal(new RunnableInContext<DleEventContext>() {

                    @Override
                    public void run(@NotNull DleEventContext context) {
                        initializeNumbering(context);
                    }
                });
            }
        });

        // With no wiki blocks the wiki step is skipped, but the numbering step above is already
        // queued and still runs.
        if (wikiContent.isEmpty()) {
            return;
        }

        context.browserProxy().scheduleTimeout(10, new Runnable() {

            @Override
            public void run() {
                executeInContext().normal(new RunnableInContext<DleEventContext>() {

                    @Override
                    public void run(@NotNull DleEventContext context) {
                        initializeWikiBlocks(context);
                    }
                });
            }
        });
    }

    /**
     * Order of choice: an explicit workItemToSelectOnInit, then a non-blank selection path, then
     * the first part. A parameter is parsed only when no explicit item was set.
     */
    private void selectInitialPart(@NotNull DleEventContext context, @Nullable String selection) {
        if (workItemToSelectOnInit == null && !StringUtils.isEmptyTrimmed(selection)) {
            workItemToSelectOnInit = pathToReference(selection);
        }
        if (workItemToSelectOnInit != null) {
            selectWorkItemPart(context, workItemToSelectOnInit);
        } else {
            selectFirstPart(context);
        }
    }

    private void selectWorkItemPart(@NotNull DleEventContext context, @Nullable WorkItemReference reference) {
        // A null reference, or a reference with no matching part, leaves the selection untouched.
        if (reference == null) {
            return;
        }
        WorkItemOrHeadingPart part = context.getParts().find().workItemPart(reference);
        if (part != null) {
            moveCursorTo(context, part);
        }
    }

    @Override
    protected void moveCursorTo(@NotNull CommonEventContextWithParts context, @NotNull EditablePart part) {
        if (getDleModel().getLazyLoadParams().isDocumentLazyLoad()) {
            getLazyLoadService().loadAndNavigateToWorkItem(part.getElement());
        } else {
            super.moveCursorTo(context, part);
        }
    }

    @Nullable
    private WorkItemReference pathToReference(@Nullable String workItemPath) {
        String projectId = dleModel.getDocumentReference().projectId();
        return JSObjectId.createFromNormalizedString(projectId, workItemPath).toReference();
    }

    private void selectFirstPart(@NotNull final DleEventContext context) {
        // If the first visited part is not an EditablePart, no cursor is placed, since the visit
        // ends there.
        context.visitAllParts(new PartVisitor<DlePart>() {

            @Override
            public boolean visit(@NotNull DlePart part) {
                if (part instanceof EditablePart) {
                    ((EditablePart) part).getSelectionHelper().moveCursor(context).toStart();
                }
                return false; // only first part
            }
        });
    }

    /**
     * Takes effect only if called before the delayed initial selection runs, because only
     * selectInitialPart reads the field.
     */
    public void selectWorkItemOnInit(@NotNull WorkItemReference workItemToSelect) {
        workItemToSelectOnInit = workItemToSelect;
    }

    /**
     * Selects a work item after initialization by path, then updates the scroll handler so the
     * view follows.
     */
    public void selectWorkItem(@NotNull final String selection) {
        executeInContext().internal(true, true, new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {
                selectWorkItemPart(context, pathToReference(selection));

                scrollHandler.update(context);
            }
        });
    }

    private void addDOMHandlers() {
        // One handler instance serves both character-data and node-inserted events.
        CommonPartDOMModifiedHandler domModifiedHandler = new CommonPartDOMModifiedHandler<DleEventContext>(getDleModel());
        area.getHandlers().addDOMCharacterDataModifiedHandler(domModifiedHandler);
        area.getHandlers().addDOMNodeInsertedHandler(domModifiedHandler);
        area.getHandlers().addDOMNodeRemovedHandler(new CommonPartDOMRemovedHandler<DleEventContext>(getDleModel()));
    }

    private void addClipboardHandlers() {
        // Copy, cut and paste share one clipboard helper.
        RichTextClipboardHandlerHelper clipboardHelper = new RichTextClipboardHandlerHelper();
        copyHandler = new CommonCopyHandler<DleEventContext>(dleModel, clipboardHelper, area);
        cutHandler = new CommonCutHandler<DleEventContext>(dleModel, clipboardHelper, area);
        area.getHandlers().setCopyHandler(copyHandler);
        area.getHandlers().setCutHandler(cutHandler);
        area.getHandlers().setPasteHandler(new DocumentPasteHandler(dleModel, clipboardHelper, area));
    }

    /**
     * Delegates to the rendered client document, so it needs initialize to have run first.
     */
    @NotNull
    DleEventContext createDocumentEventContext(@NotNull HtmlEventContext context, boolean withoutSelection,
            boolean withoutSelectionFix) {
        return document.createDocumentEventContext(context, dleModel, withoutSelection, withoutSelectionFix);
    }

    @NotNull
    public DleInContextExecutor executeInContext() {
        // Null until createArea has run.
        return executor;
    }

    @NotNull
    public DleSubSaveRequest createSaveRequest(@NotNull DleEventContext context,
            @NotNull StrictListImpl<DocumentWorkItemElementIdHandler> newWorkItems,
            @NotNull Map<JSObjectId, JSWorkItem> workItemsWithChangeType) {
        // Pending context-action changes are handled before the detector builds the request, and
        // the map is created so the detector never receives null.
        contextActionsManager.handleUnsavedChanges(context);

        if (overwrittenWorkItemReferences == null) {
            overwrittenWorkItemReferences = new StrictMapImpl<String, WorkItemReference>();
        }
        return changesDetector.createPartialSaveRequest(context, newWorkItems, overwrittenWorkItemReferences,
                workItemsWithChangeType);
    }

    /**
     * Adopts the rendered state of a newer instance. The changes detector is rebound to this
     * instance's model, and the caption manager keeps the old last-used sequence where it still
     * applies.
     */
    void update(@NotNull DleContentModel upToDateContentModel, @NotNull final DleEventContext eventContext) {
        pageContent = upToDateContentModel.pageContent;
        document = upToDateContentModel.document;
        wikiContent = upToDateContentModel.wikiContent;
        overwrittenWorkItemReferences = upToDateContentModel.overwrittenWorkItemReferences;
        captionManager = copyCaptionManagerInfo(upToDateContentModel.captionManager);
        changesDetector = upToDateContentModel.changesDetector;
        changesDetector.setModel(dleModel);
        // The selection state is captured before the content is replaced, so afterUpdate can
        // restore it.
        final DleSelectionState selectionState = eventContext.getDleSelectionState();

        area.setContent(pageContent);

        // Locks are released only when running in a ClientUiContext.
        if (eventContext.getUiContext() instanceof ClientUiContext) {
            lockProvider.releaseLocks();
        }

        // post-initialization operations
        eventContext.getUiContext().browserProxy().scheduleTimeout(50, new Runnable() {

            @Override
            public void run() {
                afterUpdate(selectionState);
            }
        });
    }

    /**
     * Unlike the first initialization, wiki blocks run here even when there are none; the loop is
     * then empty and the script list is empty. The selection is restored after the scroll update,
     * and onInitialize runs last.
     */
    private void afterUpdate(@NotNull final DleSelectionState selectionState) {
        executeInContext().internal(true, true, new RunnableInContext<DleEventContext>() {

            @Override
            public void run(@NotNull DleEventContext context) {
                initializeWikiBlocks(context);

                scrollHandler.update(context);
                selectionState.restore(context);
                tableContextMenuHandler.update();
                initializeNumbering(context);

                dleModel.onInitialize();
            }
        });
    }

    @NotNull
    private CaptionManager copyCaptionManagerInfo(@NotNull CaptionManager newCaptionManager) {
        String oldLastUsed = captionManager.getLastUsed();
        if (newCaptionManager.getLastUsed() == null && oldLastUsed != null
                && newCaptionManager.getSequences().contains(new SharedItemImpl<>(oldLastUsed))) {
            newCaptionManager.setLastUsed(oldLastUsed);
        }
        return newCaptionManager;
    }

    @NotNull
    public DleChangesDetector getChangesDetector() {
        return changesDetector;
    }

    @NotNull
    public ContextActionsManager getContextActionsManager() {
        return contextActionsManager;
    }

    @NotNull
    public DleModel getDleModel() {
        return dleModel;
    }

    public boolean isReadOnly() {
        // Read-only is the inverse of the model's page editability.
        return !dleModel.isPageEditable();
    }

    public void handleCutOrCopyPart(boolean cut, @NotNull DlePart part, @NotNull DleEventContext eventContext) {
        handleCutOrCopyElement(cut, part.getElement(), eventContext);
    }

    /**
     * The range is set to cover the whole element before cutting or copying, so the handlers act
     * on exactly that element without a browser event.
     */
    public void handleCutOrCopyElement(boolean cut, @NotNull HtmlElement element, @NotNull DleEventContext eventContext) {
        eventContext.setHtmlRange(HtmlRange.createForNode(element));
        if (cut) {
            cutHandler.handleWithoutEvent(eventContext);
        } else {
            copyHandler.handleWithoutEvent(eventContext);
        }
    }

    @Override
    public void setFocusToArea() {
        area.setFocus(true);
    }

    @NotNull
    public SharedRichTextArea getArea() {
        return area;
    }

    @NotNull
    public CommonUndoableCommand registerOverwrittenWorkItems(@NotNull final StrictMap<String, WorkItemReference> references) {
        if (overwrittenWorkItemReferences == null) {
            overwrittenWorkItemReferences = new StrictMapImpl<String, WorkItemReference>();
        }
        overwrittenWorkItemReferences.putAll(references);

        return new CommonUndoableCommand() {

            @Override
            public void undo(@NotNull CommonEventContextWithParts context) {
                overwrittenWorkItemReferences.removeAll(references.keySet());
            }

            @Override
            public void redo(@NotNull CommonEventContextWithParts context) {
                overwrittenWorkItemReferences.putAll(references);
            }
        };
    }

    /**
     * Null until onInitialize has finished.
     */
    public ObjectLockProvider getDiagramLockProvider() {
        return lockProvider;
    }

    private void initializeNumbering(@NotNull DleEventContext context) {
        // List styles are initialized before caption styles.
        ListContinueNumberingHelper.initializeListStyles(context);
        CaptionNumberingHelper.initializeStyles(context);
    }

    /**
     * Only elements that resolve to a WikiBlockPart get their HTML inlined. Scripts are then
     * executed for every key, including ids whose element was not found.
     */
    private void initializeWikiBlocks(@NotNull DleEventContext context) {
        for (Map.Entry<String, String> entry : wikiContent.entrySet()) {
            HtmlElement element = context.getElementById(entry.getKey());
            if (element != null) {
                DlePart part = context.getParts().getPartFor(element);
                if (part instanceof WikiBlockPart) {
                    WikiBlockPart wikiBlockPart = (WikiBlockPart) part;
                    wikiBlockPart.inlineRenderedContent(entry.getValue());
                }
            }
        }
        area.executeScripts(new StrictListImpl<String>(wikiContent.keySet()).toImmutable());
    }

    @NotNull
    public CaptionManager getCaptionManager() {
        return captionManager;
    }

    @NotNull
    public DleCaptionNumberingManager getCaptionNumberingManager() {
        return captionNumberingManager;
    }

    /**
     * Set only in lazy load mode, so callers should check isDocumentLazyLoad first, as
     * moveCursorTo does.
     */
    @NotNull
    public DleLazyLoadService getLazyLoadService() {
        return ObjectUtils.notNull(lazyLoadService);
    }

    @NotNull
    public DleLazyFindService getLazyFindService() {
        return ObjectUtils.notNull(lazyFindService);
    }

    @NotNull
    public DleLazyLoadHandler getLazyLoadHandler() {
        return ObjectUtils.notNull(lazyLoadHandler);
    }
}
