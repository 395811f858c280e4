/*
 * Holds a rich page's rendered HTML and drives whichever widget shows it: a read-only preview or
 * an editable rich text area. initialize renders the page, and then createPreview or createArea
 * builds the widget; each of those two clears the other's field. Once the widget is ready,
 * onInitializeImpl creates the executor that every executeInContext call returns. It then runs
 * page scripts and lazy-loads widgets after a delay, and later places the cursor. update and
 * updateData take data from a freshly built model, re-render it and rerun the scripts, restoring
 * the captured selection state.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.commands.CommonSelectionState;
import com.cydevia.alm.shared.rpe.events.RichPageViewClickHandler;
import com.cydevia.alm.shared.rpe.events.WidgetActionsHandler;
import com.cydevia.alm.shared.rpe.parts.RpeChangesDetector;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetBookmark;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.ps.RpePageScriptSidebar;
import com.cydevia.alm.shared.rt.CreateHomePageDialog;
import com.cydevia.alm.shared.rt.RichPageCreationPermissionsRequest;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.parts.CommonContentModel;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.PartIdGenerator;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.ExecutorInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.input.SharedRichTextPreview;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpeContentModel extends CommonContentModel {

    public static final String RPE_CONTENT_CLASS = "cydevia-rpe-content";

    private RpeModel rpeModel;
    private RpeChangesDetector changesDetector;
    
    /**
     * Rendered HTML from initialize, or from the latest updateData; onInitialize hands it to the
     * area and then sets it to null.
     */
    private String pageContent;
    /**
     * Element id of the part the renderer chose as the initial selection; only afterInitImpl reads
     * it, and only in preview mode.
     */
    private String initialSelection;
    protected PartIdGenerator idGenerator;
    
    @NotNull
    RpePageScriptDetails pageScriptDetails = new RpePageScriptDetails();
    
    /**
     * Leaves rpeModel and changesDetector null; the public constructor is the one that sets both.
     */
    private RpeContentModel() {
        super();
    }
    
    
    public RpeContentModel(@NotNull RpeModel rpeModel) {
        super();
        this.rpeModel = rpeModel;
        this.changesDetector = new RpeChangesDetector();
    }
    
    @NotNull
    public RpeModel getRpeModel() {
        return rpeModel;
    }
    
    /**
     * Renders the stored page HTML within the given transaction, passing null to render, for the
     * model's displayed scope, target and parameters. It must run before createPreview or
     * onInitialize, which push pageContent into the widget.
     */
    public void initialize(@NotNull ModelObject object, @NotNull InternalReadOnlyTransaction transaction) {
        Scope scope = rpeModel.getDisplayedScope();
        RichTextRenderTarget target = rpeModel.getTarget();
        RpeRenderer renderer = new RpeRenderer(transaction, RpeModelAspect.getPageHtml(object), target, object.getReference(), scope, rpeModel.getParameters());
        pageContent = renderer.render(null);
        initialSelection = renderer.getInitialSelection(); 
        idGenerator = renderer.getIdGenerator();
        idGenerator.switchToClientMode();
    }
    
    @NotNull
    public ModelObjectReference getPageReference() {
        return rpeModel.getReference();
    }
    
    public static final String PREVIEW_DEBUG_ID = "cydevia-rpe-preview-debug-id";
    /**
     * Builds the view-mode widget and sets area to null, so getHtmlExecutorInContext and the other
     * area checks fall through to the preview.
     */
    SharedRichTextPreview createPreview(@NotNull final UiContext context) {
        area = null;
        preview = context.create().input().richTextPreview().setStylePrimaryName("cydevia-rpe-view").addStyleName(RPE_CONTENT_CLASS).ensureDebugId(PREVIEW_DEBUG_ID);
        preview.setContent(pageContent);
        
        createWidgetActionsHandler();
        
        // This work runs after a 1 ms timeout, once the preview has been returned.
        // onInitializeImpl creates the executor there before getPageMinWidth needs it.
        context.browserProxy().scheduleTimeout(1, new Runnable() {
            @Override
            public void run() {
                addStandardGwtHandlersForView();
                onInitializeImpl(context);
                preview.setMinWidth(getPageMinWidth());
                preview.setOverflowY("scroll");
            }
        });
        return preview;
    }
    
    /**
     * Created once and reused: each createPreview subscribes it again, while createArea
     * unsubscribes it and drops it.
     */
    private transient WidgetActionsHandler widgetActionsHandler;
    
    private void createWidgetActionsHandler() {
        if (widgetActionsHandler == null) {
            widgetActionsHandler = new WidgetActionsHandler(rpeModel);
        }
        
        widgetActionsHandler.subscribe();
    }


    public static final String AREA_DEBUG_ID = "cydevia-rpe-area-debug-id";
    /**
     * Builds the edit-mode area by loading rpe_init.jsp with the permutation name and the
     * compact-mode flag as query parameters. Page content is set only later, when the area's
     * initialize handler calls onInitialize.
     */
    @NotNull
    SharedRichTextArea createArea(@NotNull final UiContext context) {
        preview = null;
        area = context.create().input().richTextArea(true).setStylePrimaryName("cydevia-dle-RichTextArea").ensureDebugId(AREA_DEBUG_ID);
        area.setSrc("/cydevia/webcontent/rpe_init.jsp?permutation=" + context.permutationStrongName() + "&compactMode=" + context.uiMode().isCompact());
        
        addInitializeHandler(context);
        
        // Edit mode does not use the view's widget actions, so the subscription is ended and the
        // handler discarded.
        if (widgetActionsHandler != null) {
            widgetActionsHandler.unSubscribe();
            widgetActionsHandler = null;
        }
        
        return area;
    }

    /**
     * Keeps the handler object, unlike createArea, so a later createWidgetActionsHandler can
     * subscribe it again.
     */
    public void unSubscribe() {
        if (widgetActionsHandler != null) {
            widgetActionsHandler.unSubscribe();
        }
    }
    
    private void addInitializeHandler(@NotNull final UiContext context) {
        area.setInitializeHandler(new Runnable() {
            @Override
            public void run() {
                onInitialize(context);
            }
        });
    }

    /**
     * Runs when the area reports it is initialized. Edit handlers are created once and added again
     * on each call; resetEditHandlers forces new ones. Because pageContent is nulled here, a
     * second initialize without an updateData in between would pass null to setContent.
     */
    private void onInitialize(@NotNull final UiContext context) {
        area.setContent(pageContent);
        // The area is read-only in every browser except Firefox.
        area.setReadOnly(!context.browserType().isFF());
        if (editHandlers == null) {
            editHandlers = new RpeEditEventHandlers(this, area, context);
        }
        editHandlers.add();
        pageContent = null;
        
        onInitializeImpl(context);
        
        int pageMinWidth = getPageMinWidth();
        area.setMinWidth(pageMinWidth);
        area.setOverflowY("scroll");
    }

    private transient RpeEditEventHandlers editHandlers;
    
    void resetEditHandlers() {
        editHandlers = null;
    }
    

    /**
     * Built lazily for the current user; it checks attachment through the view's widget, not
     * through this model's area or preview.
     */
    private transient RichPageLockProvider lockProvider;
    
    @NotNull
    public ObjectLockProvider<ModelObjectReference> getLockProvider() {
        if (lockProvider == null) {
            lockProvider = new RichPageLockProvider(ObjectUtils.notNull(rpeModel.getUiContext().currentUserId()), rpeModel.getUiContext()) {
                @Override
                protected boolean isStillAttached() {
                    return rpeModel.getView().getWidget().isStillAttached();
                }
            };
        }
        return lockProvider;
    }
    
    private transient RpeInContextExecutor executor;

    /**
     * Reads the minimum width from the layout inside the event context, so the executor must
     * already exist; both init paths call onInitializeImpl before this.
     */
    public int getPageMinWidth() {
        return executeInContext().withResult(new RunnableInContextWithResult<RpeEventContext, Integer>() {
            @Override
            @Nullable
            public Integer run(@NotNull RpeEventContext context) {
                return context.getLayout().getPageMinWidth();
            }
        });
    }

    
    /**
     * Applies only to the edit-mode area; the preview gets its width once, in createPreview.
     */
    public void updatePageMinWidth(int value) {
        area.setMinWidth(value);
    }
    

    transient SharedRichTextArea area;

    @Deprecated // avoid if possible
    @Nullable
    public SharedRichTextArea getArea() {
        return area;
    }
    
    transient SharedRichTextPreview preview;
    
    /**
     * Prevents a second click handler when createPreview runs again on the same preview;
     * resetViewHandlers clears it so the next call adds one.
     */
    private boolean gwtHandlersForViewAdded;
    
    private void addStandardGwtHandlersForView() {
        if (!gwtHandlersForViewAdded) {
            preview.getHandlers().addClickHandler(new RichPageViewClickHandler(this, widgetActionsHandler));
            gwtHandlersForViewAdded = true;
        }
    }

    void resetViewHandlers() {
        gwtHandlersForViewAdded = false;
    }
    
    /**
     * The executor is created first, which makes isInitialized return true and lets later steps
     * use executeInContext. An unresolvable page shown without a "revision" parameter and without
     * a baseline revision gets the dialog and stops there: no page script, no afterInit.
     */
    private void onInitializeImpl(@NotNull final UiContext context) {
        executor = new RpeInContextExecutor(this);
        rpeModel.onInitialize();
        
        // For example, parameters containing "revision", or a non-empty baseline revision, set
        // this to true and skip the dialog even when the page is unresolvable.
        boolean hasRevisionOrBaseline = rpeModel.getParameters().containsKey("revision") || !StringUtils.isEmpty(context.baselineRevision());
        if (rpeModel.isUnresolvable() && !hasRevisionOrBaseline) {
            showUnresolvableDialog(context);
            return;
        }
        executePageScriptAndLazyLoadWidgets(null);
        afterInit(context);
    }
    
    /**
     * For a rich page, this asks the server whether the user may create pages in the page's space
     * and opens CreateHomePageDialog with that answer. The cast relies on isRichPage implying a
     * RichPageReference. Any other object only gets a "page does not exist" alert.
     */
    private void showUnresolvableDialog(@NotNull final UiContext context) {
        if (rpeModel.isRichPage()) {
            ModelObjectReference reference = rpeModel.getReference();
            final SpaceReference spaceReference = ((RichPageReference)reference).spaceReference();
            RichPageCreationPermissionsRequest request = new RichPageCreationPermissionsRequest(context.currentProjectId(), spaceReference.toPath());
            SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.loadingBig"));
            context.service().universalService().initialize(request, new RPCWidgetCallback<RichPageCreationPermissionsRequest>(null, rpcPopupPanel, true) {
                @Override
                public void callback(RichPageCreationPermissionsRequest result) {
                    new CreateHomePageDialog(context, spaceReference, result.canCreate()).show(rpeModel.getUiProxy(context));
                }
            });
        } else {
            context.browserProxy().alert(context.localization().getString("core.repository.message.pageDoesNotExist"));
        }
    }
    
    /**
     * True once onInitializeImpl has run, because that is where the executor is assigned.
     */
    public boolean isInitialized() {
        if (executor != null) {
            return true;
        }
        return false;
    }
    
    private void afterInit(@NotNull final UiContext context) {
        context.browserProxy().scheduleTimeout(10, new Runnable() {
            @Override
            public void run() {
                afterInitImpl();
            }
        });
    }
    
    /**
     * In edit mode the cursor goes to the first editable part and the scroll handler is refreshed.
     * In view mode the cursor goes to the part whose element id is initialSelection, but only if
     * that part is editable.
     */
    protected void afterInitImpl() {
        if (area != null) {
            executeInContext().internal(true, true, new RunnableInContext<RpeEventContext>() {
                @Override
                public void run(@NotNull RpeEventContext context) {
                    selectFirstPart(context);
                    editHandlers.getScrollHandler().update();
                }
            });
        } else {
            if (preview != null) {
                executeInContext().internal(true, true, new RunnableInContext<RpeEventContext>() {
                    @Override
                    public void run(@NotNull RpeEventContext context) {
                        RpePart part = context.getPartForElementId(initialSelection);
                        if (part instanceof EditablePart) {
                            moveCursorTo(context, (EditablePart)part);
                        }
                    }
                });
            }
        }
    }


    /**
     * The visitor returns false to stop at the first editable part and true to keep walking.
     */
    protected void selectFirstPart(@NotNull final RpeEventContext context) {
        context.visitAllParts(new PartVisitor<RpePart>() {
            @Override
            public boolean visit(@NotNull RpePart part) {
                if (part instanceof EditablePart) {
                    moveCursorTo(context, (EditablePart)part);
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * After 50 ms this runs the page script and lazy-loads widgets. On success it refreshes the
     * problems button of the page-script sidebar, if the sidebar is shown. Both success and cancel
     * restore the selection state; a null state restores nothing.
     */
    public void executePageScriptAndLazyLoadWidgets(@Nullable final CommonSelectionState selectionState) {
        rpeModel.getUiContext().browserProxy().scheduleTimeout(50, new Runnable() {
            @Override
            public void run() {
                new RpeWidgetsLazyLoader(rpeModel).executePageScriptAndLazyLoadWidgets(new RpeWidgetsLazyLoader.ScriptExecutionCallback() {
                    @Override
                    public void onSuccess(boolean withoutErrors) {
                        RpePageScriptSidebar pageScriptSidebar = rpeModel.getSidebarModel().getPageScriptSidebar();
                        if (pageScriptSidebar.isShown()) {
                            pageScriptSidebar.refreshProblemsButton();
                        }
                        restoreScrollState(selectionState);
                    }

                    @Override
                    public void onCancel() {
                        restoreScrollState(selectionState);
                    }
                });
            }
        });
    }
    
    /**
     * Uses a new lazy loader for each call, bound to this model.
     */
    public void loadWidget(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
        new RpeWidgetsLazyLoader(rpeModel).loadWidget(eventContext, delegate);
    }
    
    /**
     * The executor is assigned only by onInitializeImpl, so callers depend on initialization
     * having happened.
     */
    @NotNull
    public RpeInContextExecutor executeInContext() {
        return executor;
    }
    
    /**
     * Prefers the area when both are set; executeScripts checks the preview first instead.
     */
    @NotNull
    ExecutorInContext getHtmlExecutorInContext() {
        return area != null ? area : preview;
    }
    
    
    /**
     * Takes the HTML and changes detector from the freshly built model and rebinds the detector to
     * this model's RpeModel. It then sends the drop-page-context request for the current script
     * details and starts over with empty ones.
     */
    public void updateData(@NotNull RpeContentModel upToDateContentModel) {
        pageContent = upToDateContentModel.pageContent;
        changesDetector = upToDateContentModel.changesDetector;
        changesDetector.setModel(rpeModel);

        this.pageScriptDetails.sendDropPageContextRequest(rpeModel.getUiContext());
        this.pageScriptDetails = new RpePageScriptDetails();
    }

    /**
     * The selection state is captured before the widget's content is replaced. If
     * updateRenderingTarget returns true, only the data is refreshed and nothing is re-rendered
     * here. Otherwise the new HTML goes into whichever widget exists, and after 50 ms the scripts
     * rerun with that captured state.
     */
    public void update(@NotNull RpeContentModel upToDateContentModel, @NotNull RpeEventContext eventContext, @NotNull StrictMap<String, String> previousParameters) {
        updateData(upToDateContentModel);

        final CommonSelectionState selectionState = eventContext.getSelectionState();
        if (rpeModel.updateRenderingTarget(upToDateContentModel.getRpeModel(), previousParameters)) {
            return;
        }
        if (area != null) {
            area.setContent(pageContent);
        } else {
            preview.setContent(pageContent);
        }
        eventContext.getUiContext().browserProxy().scheduleTimeout(50, new Runnable() {
            @Override
            public void run() {
                afterUpdate(selectionState);
            }
        });
    }
    
    /**
     * Runs the page script and lazy loading again, which restores the selection once they finish,
     * then lets the model re-initialize.
     */
    private void afterUpdate(@NotNull final CommonSelectionState selectionState) {
        executeInContext().internal(true, true, new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                executePageScriptAndLazyLoadWidgets(selectionState);
                rpeModel.onInitialize();
            }
        });
    }
    
    /**
     * In edit mode the scroll handler is also refreshed after restoring, to match the restored
     * position.
     */
    private void restoreScrollState(@Nullable final CommonSelectionState selectionState) {
        if (selectionState == null) {
            return;
        }
        executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                selectionState.restore(context);
                if (area != null) {
                    editHandlers.getScrollHandler().update();
                }
            }
        });
    }
    
    
    /**
     * When neither widget exists, the ids are ignored.
     */
    public void executeScripts(@NotNull ImmutableStrictList<String> elementIds) {
        if (preview != null) {
            preview.executeScripts(elementIds);
        } else {
            if (area != null) {
                area.executeScripts(elementIds);
            }
        }
    }
    
    @NotNull
    public RpeChangesDetector getChangesDetector() {
        return changesDetector;
    }


    /**
     * If the area exists but onInitialize has not yet created edit handlers, they are created here
     * with the model's UI context.
     */
    @NotNull
    public ContextActionsManager getContextActionsManager() {
        if (editHandlers == null && area != null) {
            editHandlers = new RpeEditEventHandlers(this, area, rpeModel.getUiContext());
        }
        return editHandlers.contextActionsManager;
    }

    @Override
    public void setFocusToArea() {
        if (area != null) {
            area.setFocus(true);
        }
    }

    /**
     * Resolves the bookmark to its widget delegate within the event context, then passes the
     * widget's element to the edit handlers; cut is true for cut and false for copy.
     */
    public void handleCutOrCopyWidget(final boolean cut, @NotNull final RpeWidgetBookmark bookmark) {
        executeInContext().normal(new RunnableInContext<RpeEventContext>() {
            @Override
            public void run(@NotNull RpeEventContext context) {
                RpeWidgetElementDelegate delegate = bookmark.get(context);
                editHandlers.handleCutOrCopyElement(cut, delegate.getElement(), context);
            }
        });
    }


    void handleUnsavedChanges() {
        editHandlers.handleUnsavedChanges();
    }
    
    
    @NotNull
    public RpePageScriptDetails getPageScriptDetails() {
        return pageScriptDetails;
    }


    /**
     * Returns false when neither widget has been created.
     */
    public boolean isStillAttached() {
        if (area != null) {
            return area.isStillAttached();
        }
        if (preview != null) {
            return preview.isStillAttached();
        }
        return false;
    }
    
}
