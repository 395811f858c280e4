/*
 * Holds the client-server state for one rich page editor or viewer: a reference to a page-like
 * object, the render target (editor or view), URL-style parameters, and sub-models for content,
 * sidebar, permissions and details. On the server, initialize resolves the reference and fills the
 * sub-models. On the client, getUiProxy builds the view once, and edit, view, refresh and save
 * send a new model or this one to the universal service, then merge the returned model back
 * through update. The initializing flag is set when a load starts and cleared by onInitialize, and
 * edit and view ignore calls while it is set. Transient fields such as the view, UI context and
 * command stack exist only on the client instance, and they survive each update because update
 * copies data into this instance instead of replacing it.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.user.UserReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.commands.CommandStackFacadeImpl;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.rpe.persist.RpeSaveRequest;
import com.cydevia.alm.shared.rpe.sidebar.RpeSidebarModel;
import com.cydevia.alm.shared.rt.actions.ObjectLockProvider;
import com.cydevia.alm.shared.rt.actions.links.PasteLinkCommand;
import com.cydevia.alm.shared.rt.attachments.AttachmentDelegate;
import com.cydevia.alm.shared.rt.attachments.EmbededAttachmentsModel;
import com.cydevia.alm.shared.rt.clipboard.RichTextPasteContext;
import com.cydevia.alm.shared.rt.clipboard.RpePasteContext;
import com.cydevia.alm.shared.rt.clipboard.SourceOfPasteProvider;
import com.cydevia.alm.shared.rt.contextactions.ContextActionsManager;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of one "Rich Page Editor" (RPE). The model is sent to and from the
 * server, so it holds a {@link ModelObjectReference} instead of a
 * {@link ModelObject}.
 * 
 * To get a Rich Page rendered in edit or view mode as a widget, create an
 * instance of this class and call getUiProxy() on it.
 */
public final class RpeModel implements CanBeInitializedOnServer, HasUiProxy,
        CommonModel<RpeEventContext>, HasThreadInfo {
    /**
     * Highest heading level offered in the UI.
     */
    public static final int MAX_HEADING_LEVEL = 6;
    /**
     * Replaced in initialize by the resolved object's reference and in update by the fresh
     * model's. Refreshes and mode switches build their new models from it.
     */
    private ModelObjectReference reference;
    @Nullable
    private Scope displayedScope;
    private RichTextRenderTarget target;
    /**
     * The keys read here are "revision" and "page_mode", and initialize may remove either. A
     * present "revision" key marks a historical load in updateRenderingTarget.
     */
    private StrictMap<String, String> parameters;

    @NotNull
    private RpeContentModel contentModel = new RpeContentModel(this);
    @NotNull
    private RpeSidebarModel sidebar = new RpeSidebarModel(this);
    @NotNull
    private RpePermissions permissions = new RpePermissions();

    @NotNull
    private RpeDetails details = new RpeDetails(this);

    /**
     * Starts true, so edit and view are ignored until onInitialize first runs. It is set again by
     * initialize, update, edit and view.
     */
    private boolean initializing = true;
    /**
     * Set when the loaded object cannot be resolved. Initialize then stops before details, content
     * and sidebar are initialized, so sidebar checks are skipped for such a model.
     */
    private boolean unresolvable;
    private boolean unresolvableSpace;

    @NotNull
    private StrictList<DleInitializationListener> initializationListeners = new StrictListImpl<DleInitializationListener>();

    /**
     * Client-only: transient fields are not carried by serialization, so a model returned from the
     * server has none of them and only this instance's copies are used.
     */
    private transient UiContext context;
    private transient CommandStackFacade commandStack;

    private transient RpeView view;

    /**
     * Once the user confirms discarding, later checkDiscardChanges calls on this instance return
     * true without prompting again.
     */
    private transient boolean discardChangesConfirmed;

    /**
     * Client-side constructor; the server fills everything else when initialize runs on a model
     * sent to it.
     */
    public RpeModel(@NotNull ModelObjectReference reference, @NotNull RichTextRenderTarget target,
            @NotNull StrictMap<String, String> parameters) {
        this.reference = reference;
        this.target = target;
        this.parameters = parameters;
    }

    /**
     * No-argument constructor for serialization, which creates the instance before filling its
     * fields.
     */
    @SuppressWarnings("unused")
    private RpeModel() {
    }

    @Override
    @NotNull
    public ModelObjectReference getReference() {
        return reference;
    }

    @NotNull
    public RpeDetails getDetails() {
        return details;
    }

    /**
     * @return the explicitly set displayed scope, or the scope of
     *         {@link #getReference()} if none was set
     */
    @Override
    @NotNull
    public Scope getDisplayedScope() {
        if (displayedScope != null) {
            return displayedScope;
        } else {
            return getReference().scope();
        }
    }

    public void setDisplayedScope(@NotNull Scope scope) {
        this.displayedScope = scope;
    }

    @NotNull
    public StrictMap<String, String> getParameters() {
        return parameters;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        initializing = true;
        // A "revision" parameter takes precedence. A null value removes the key, a blank value
        // stays in the map but is passed on as null, and any other value pins the reference to
        // that revision. For example, {revision: ""} keeps the key yet loads with
        // getWithRevision(null).
        if (parameters.containsKey("revision")) {
            String revision = parameters.get("revision");
            if (revision == null) {
                parameters.remove("revision");
            } else if (revision.trim().isEmpty()) {
                revision = null;
            }
            reference = reference.getWithRevision(revision);
        } else if (RichTextRenderTarget.RP_VIEW.equals(target)) {
        	// legacy mode support, we want the parameter to determine the target
            target = "edit".equals(parameters.get("page_mode")) ? RichTextRenderTarget.EDITOR : target;
            // The legacy key is removed whether or not it switched the target. So {page_mode:
            // edit} with target RP_VIEW becomes an EDITOR load with no page_mode key.
            parameters.remove("page_mode");
        }
        // Resolving replaces the reference with the object's own, so later steps and the client
        // see the resolved form.
        ModelObject object = reference.get(transaction);
        this.reference = object.getReference();

        // Labels the RPC for editor and view loads. It runs before the unresolvable check, so
        // failed loads are labelled too.
        setRpcDetails(transaction);
        this.permissions.initialize(object, transaction);
        // Permissions are still initialized above, but details, content and sidebar are left
        // untouched for an unresolvable object. The flags tell the client to show the unresolvable
        // state.
        if (object.isUnresolvable()) {
            unresolvable = true;
            unresolvableSpace = determineUnresolveableSpace(transaction);
            return;
        }
        this.details.initialize(object);
        this.contentModel.initialize(object, transaction);
        this.sidebar.initialize(object, transaction);
    }

    /**
     * True only for a rich page whose containing space itself fails to resolve. Plans, test runs
     * and other references always give false.
     */
    private boolean determineUnresolveableSpace(@NotNull InternalReadOnlyTransaction transaction) {
        if (isRichPage()) {
            if (((RichPageReference) reference).spaceReference().get(transaction).isUnresolvable()) {
                return true;
            }
        }
        return false;
    }

    private void setRpcDetails(@NotNull InternalReadOnlyTransaction transaction) {
        String operation;
        // Only EDITOR and RP_VIEW get an operation name; any other target returns without touching
        // the RPC details.
        switch (target) {
            case EDITOR:
                operation = "Load Rich Page for editing";
                break;
            case RP_VIEW:
                operation = "Load Rich Page for preview";
                break;
            default:
                return;
        }
        transaction.utils().rpcDetails().setOperationName(operation).setObjectName(reference.toString());

    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The context is stored on every call, but the view is built only once. Later calls reuse
        // the view created with the first context.
        this.context = context;
        if (view == null) {
            view = new RpeView(this, context, details.toolbarCallback);
        }
        return view.getWidget();
    }

    @Override
    public UiContext getUiContext() {
        return this.context;
    }

    @Override
    @NotNull
    public RpeContentModel getContentModel() {
        return contentModel;
    }

    @NotNull
    public RpeSidebarModel getSidebarModel() {
        return sidebar;
    }

    @NotNull
    public RpePermissions getPermissions() {
        return permissions;
    }

    /**
     * Set only by getUiProxy, so callers must obtain the UI proxy first.
     */
    @NotNull
    public RpeView getView() {
        return view;
    }

    public void onInitialize() {
        // Clearing the flag first lets listeners and later edit or view calls see the model as
        // ready.
        initializing = false;
        view.adjustSidebarWidth();
        for (DleInitializationListener listener : initializationListeners) {
            listener.onInitialize();
        }

        // The initial sidebar opens only in editor mode, and only when the sidebar model says to
        // show it. Otherwise any open sidebar is closed.
        if (this.sidebar.isShowSidebar(context) && target == RichTextRenderTarget.EDITOR) {
            sidebar.getInitialSidebar().show(context);
        } else {
            sidebar.close();
        }
    }

    /**
     * Saves the RPE model to the server.
     * @param targetToLoad
     *            view to select after saving
     * 
     */
    public void save(@NotNull final RichTextRenderTarget targetToLoad) {
        // Pending sidebar edits and unsaved content changes are flushed before the HTML is read,
        // so the request carries them.
        this.getSidebarModel().applyChanges(false);
        PasteLinkCommand.closePopup();
        contentModel.handleUnsavedChanges();
        // The body HTML is read inside the editor's HTML context and handed to callSave, together
        // with the target to show after saving.
        contentModel.getArea().executeInContext(false, false, new RunnableInContextWithResult<HtmlEventContext,Void>() {
            @Override
            @Nullable
            public Void run(@NotNull HtmlEventContext context) {
                RpeModel.this.callSave(new RpeSaveRequest(RpeModel.this, context.getBody().getInnerHtml(), null, targetToLoad));
                return null;
            }
        });
    }
    
    public void callSave(@NotNull RpeSaveRequest request) {
        // The popup with the saving message is passed to the callback. The returned request
        // applies the server result to this model through receivedBack.
        SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
        context.service().universalService()
                .persistAndLoad(
                        request, 
                        new RPCExtendedCallback<RpeSaveRequest>(null, rpcPopupPanel, false) {
                            @Override
                            public void callback(RpeSaveRequest result) {
                                result.receivedBack(RpeModel.this, RpeModel.this.context);
                            }
                        });
    }

    /**
     * Updates this model from a fresh one, clearing the undo/redo stack.
     * 
     * @param upToDateModel
     *            model with fresh data from server
     */
    public void update(@NotNull final RpeModel upToDateModel) {
        // Marks the model as loading again; the flag stays set until onInitialize runs.
        initializing = true;
        this.unresolvable = upToDateModel.unresolvable;

        // The old map is kept so the rendering target and content update can compare the previous
        // parameters with the new ones.
        final StrictMap<String, String> previousParameters = parameters;
        this.parameters = upToDateModel.parameters;
        this.details.fireParametersChangedCallback();
        this.reference = upToDateModel.reference;
        this.permissions = upToDateModel.permissions;
        // The command stack is emptied, so no undo step spans a reload.
        this.getCommandStack().clear();
        this.details.update(upToDateModel.details);

        // There are three cases. An unresolvable page only switches target and shows the
        // unresolvable view. Already initialized content is merged inside an event context,
        // without a toolbar refresh and without reporting a selection change. Otherwise the raw
        // data is copied and the target is switched.
        if (upToDateModel.unresolvable) {
            updateRenderingTarget(upToDateModel, previousParameters);
            this.view.unresolvable();
        } else if (contentModel.isInitialized()) {
            executeInContext().withoutToolbarUpdate(new RunnableInContext<RpeEventContext>() {
                @Override
                public void run(@NotNull RpeEventContext eventContext) {
                    RpeModel.this.sidebar.update(upToDateModel.sidebar);
                    RpeModel.this.contentModel.update(upToDateModel.contentModel, eventContext, previousParameters);
                    eventContext.doNotPropagateChangedSelection();
                }
            });
        } else {
            this.contentModel.updateData(upToDateModel.contentModel);
            this.sidebar.update(upToDateModel.sidebar);
            updateRenderingTarget(upToDateModel, previousParameters);
        }
        // Fired again so listeners see the parameters after the content and target have been
        // updated.
        details.fireParametersChangedCallback();
    }

    /**
     * Treats any load where the old or new parameters contain "revision" as a target change, even
     * when the target is equal. For example, EDITOR to EDITOR with previous {revision: r2} and new
     * {} gives true and reselects the view's mode. EDITOR to EDITOR with both maps empty gives
     * false.
     */
    boolean updateRenderingTarget(@NotNull RpeModel upToDateModel, @NotNull StrictMap<String, String> previousParameters) {
        RichTextRenderTarget target = upToDateModel.getTarget();

        boolean wasHistorical = previousParameters.containsKey("revision");
        boolean isHistorical = parameters.containsKey("revision");
        boolean targetChanged = this.getTarget() != target || wasHistorical || isHistorical;
        if (targetChanged) {
            this.target = target;
            this.view.selectMode();
        }
        
        return targetChanged;
    }

    /**
     * Reloads the model from the server, unless the user refuses to discard unsaved changes.
     */
    public void refresh() {
        // If the user refuses to discard unsaved changes, the refresh stops without any server
        // call.
        if (!checkDiscardChanges()) {
            return;
        }
        SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(null);
        // A new model with the same reference, target, parameters and displayed scope is
        // initialized on the server, then merged into this one by update.
        RpeModel model = new RpeModel(reference, target, parameters);
        model.displayedScope = displayedScope;
        context.service().universalService().initialize(
                model,
                new RPCWidgetCallback<RpeModel>(null, rpcPanel, true) {
                    @Override
                    public void callback(RpeModel result) {
                        RpeModel.this.update(result);
                    }
                });
    }

    public void refreshForRevision(@Nullable String revision) {
        // Works on a copy, so the current parameters stay unchanged until the reload returns.
        StrictMapImpl<String, String> newParameters = new StrictMapImpl<String, String>(parameters);
        // An empty revision drops all other parameters: {page_mode: edit} with "" becomes
        // {revision: ""}, while "r5" gives {page_mode: edit, revision: r5}. A null revision makes
        // initialize remove the key.
        if ("".equals(revision)) { // hack, see #getWithRevision
            newParameters.clear();
        }
        newParameters.put("revision", revision);
        refreshForParameters(newParameters);
    }

    public void refreshForParameters(@NotNull StrictMap<String, String> urlParameters) {
        // The passed map itself is changed when the reference already requests a revision and the
        // map names none, so the reload stays on that revision.
        String revision = reference.requestedRevision();
        if (!urlParameters.containsKey("revision") && revision != null) {
        	// if no revision is specified in parameters use the one that is part of reference
        	urlParameters.put("revision", revision);
        }
        SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(null);
        RpeModel model = new RpeModel(reference, target, urlParameters);
        model.displayedScope = displayedScope;
        context.service().universalService().initialize(
                model,
                new RPCWidgetCallback<RpeModel>(null, rpcPanel, true) {
                    @Override
                    public void callback(RpeModel result) {
                        RpeModel.this.update(result);
                    }
                });
        // Fired right after the request is sent, while this.parameters still holds the old map;
        // update fires it again with the new one.
        details.fireParametersChangedCallback();
    }

    public void clearParameters() {
        // A new empty map replaces the old one instead of clearing it, so other holders of the old
        // map keep their entries.
        this.parameters = new StrictMapImpl<String, String>();
        details.fireParametersChangedCallback();
    }

    public boolean isInitializing() {
        return initializing;
    }

    /**
     * Listeners are kept transiently and notified in {@link #onInitialize()}.
     */
    public void addInitializationListener(@NotNull DleInitializationListener listener) {
        initializationListeners.add(listener);
    }

    /**
     * The button stays disabled while the lock is requested and is re-enabled only if the lock is
     * refused. On success, edit reloads the page.
     */
    public void handleEdit(@NotNull final CanBeEnabled button) {
        button.setEnabled(false);
        ObjectLockProvider<ModelObjectReference> lockProvider = contentModel.getLockProvider();
        SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(
                context.localization().getString("definition.loadingBig"));
        lockProvider.acquireLock(reference, rpcPanel, new ICallback<Boolean>() {
            @Override
            public void callback(Boolean result) {
                if (result) {
                    RpeModel.this.edit();
                } else {
                    button.setEnabled(true);
                }
            }
        });
    }

    public void edit() {
        // Ignored while a load is in progress, which also blocks repeated clicks until
        // onInitialize runs.
        if (initializing) {
            return;
        }
        initializing = true;
        SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(
                context.localization().getString("definition.loadingBig"));
        // The editor model starts with no parameters, so no revision or page_mode from the current
        // view carries over.
        context.service().universalService().initialize(
                createModelForEdit(),
                new RPCWidgetCallback<RpeModel>(null, rpcPanel, true) {
                    @Override
                    public void callback(RpeModel result) {
                        RpeModel.this.update(result);
                    }
                });
    }

    public void view() {
        if (initializing) {
            return;
        }
        initializing = true;
        forceView();
    }

    /**
     * Execute without checking for "initializing" variable
     */
    public void prepareToSwitchToView() {
        PasteLinkCommand.closePopup();
        getSidebarModel().close();
    }

    /**
     * With a toolbar callback, the switch is delegated to its overview. Otherwise the paste-link
     * popup and sidebar are closed, and a view-mode model with the current parameters is loaded
     * and merged by update.
     */
    public void forceView() {
        if (details.toolbarCallback != null) {
            details.toolbarCallback.showOverview();
        } else {
            prepareToSwitchToView();
            SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(
                    context.localization().getString("definition.loadingBig"));
            context.service().universalService().initialize(
                    createModelForView(),
                    new RPCWidgetCallback<RpeModel>(null, rpcPanel, true) {
                        @Override
                        public void callback(RpeModel result) {
                            RpeModel.this.update(result);
                        }
                    });
        }
    }

    @NotNull
    private RpeModel createModelForView() {
        RpeModel result = new RpeModel(reference, RichTextRenderTarget.RP_VIEW, parameters);
        result.displayedScope = displayedScope;
        return result;
    }

    @NotNull
    private RpeModel createModelForEdit() {
        RpeModel result = new RpeModel(reference, RichTextRenderTarget.EDITOR, new StrictMapImpl<String, String>());
        result.displayedScope = displayedScope;
        return result;
    }

    @Override
    @NotNull
    public CommandStackFacade getCommandStack() {
        // Created lazily because it is transient and absent on models built by serialization.
        if (commandStack == null) {
            commandStack = new CommandStackFacadeImpl<RpeEventContext>(this);
        }
        return commandStack;
    }

    @Override
    @NotNull
    public RpeInContextExecutor executeInContext() {
        return contentModel.executeInContext();
    }

    @Override
    public void updateSaveUndoRedoButtons() {
        view.updateSaveUndoRedoButtons();
    }

    @Override
    public void updateToolbarEtc(@NotNull RpeEventContext eventContext) {
        // Besides the toolbar, the sidebar is told about the new selection.
        view.updateToolbar(eventContext);
        sidebar.updateForChangedSelection(eventContext);
    }

    @Override
    public void updateToolbarEtcWithDelay(@NotNull RpeEventContext eventContext) {
        // Only the toolbar is refreshed here; the sidebar selection update done by
        // updateToolbarEtc is left out.
        view.updateToolbar(eventContext);
    }

    @Override
    @NotNull
    public PartsChangeDetector getChangesDetector() {
        return contentModel.getChangesDetector();
    }


    public boolean isEdit() {
        // Only the EDITOR target counts as edit mode; RP_VIEW and any other target give false.
        if (target == RichTextRenderTarget.EDITOR) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isPageEditable() {
        // Requires both edit mode and edit permission; view mode with full permissions still gives
        // false.
        if (isEdit() && permissions.canEdit()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean handleShortcut(@NotNull SharedEvent event) {
        return view.handleShortcut(event);
    }

    @Override
    @NotNull
    public ContextActionsManager getContextActionsManager() {
        return getContentModel().getContextActionsManager();
    }

    @Override
    public int getMaxHeadingLevel() {
        return MAX_HEADING_LEVEL;
    }

    @NotNull
    public RichTextRenderTarget getTarget() {
        return target;
    }

    public boolean checkDiscardChanges() {
        // Prompts only when changes exist and no discard was confirmed before. Refusing returns
        // false without dropping the page context. Confirming, or having nothing to lose, sends
        // the drop request and returns true.
        if (!discardChangesConfirmed && areThereUnsavedChanges()) {
            if (context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) {
                discardChangesConfirmed = true;
                getContentModel().getPageScriptDetails().sendDropPageContextRequest(context);
            }
            return discardChangesConfirmed;
        } else {
            getContentModel().getPageScriptDetails().sendDropPageContextRequest(context);
            return true;
        }
    }

    public boolean areThereUnsavedChanges() {
        // Undo history alone counts as unsaved. Sidebar changes are checked only for resolvable
        // pages, since initialize skips the sidebar otherwise.
        return getCommandStack().isUndoAvailable() || (!isUnresolvable() && getSidebarModel().areThereUnsavedChanges());
    }

    @Nullable
    @Override
    public String getCurrentProjectId() {
        // The project comes from the reference's own scope, not from getDisplayedScope.
        return reference.scope().projectId();
    }

    @Nullable
    @Override
    @Deprecated
    public IHTMLJsContainerWidget getParentWidget() {
        return details.parentWidget;
    }

    @Override
    @NotNull
    public AttachmentDelegate getAttachmentDelegate() {
        return getSidebarModel().getAttachmentsSidebar().getDelegate();
    }

    @Override
    @NotNull
    public PrototypeEnum getPrototype() {
        return PrototypeEnum.RichPage;
    }

    public boolean isUnresolvable() {
        return unresolvable;
    }

    public boolean isUnresolvableSpace() {
        return unresolvableSpace;
    }

    public boolean isRichPage() {
        return reference instanceof RichPageReference;
    }

    public boolean isHomeRichPage() {
        //take a HOME page from any Space
        if (isRichPage() && "Home".equals(((RichPageReference) reference).name())) {
            return true;
        }
        return false;
    }

    public boolean isPlanPage() {
        return reference instanceof PlanReference;
    }

    public boolean isTestRunPage() {
        return reference instanceof TestRunReference;
    }

    public boolean isUserHomePage() {
        return reference instanceof UserReference;
    }

    @Override
    @Nullable
    public String info() {
        return reference.toPath();
    }

    @Override
    @NotNull
    public RichTextPasteContext<RpeEventContext> getPasteContext(@NotNull RpeEventContext context, @NotNull SourceOfPasteProvider source) {
        return new RpePasteContext(context, source);
    }

    @Override
    @NotNull
    public EmbededAttachmentsModel createEmbededAttachments(@NotNull AttachmentDelegate delegate) {
        return new EmbededAttachmentsModel(this, delegate);
    }
}
