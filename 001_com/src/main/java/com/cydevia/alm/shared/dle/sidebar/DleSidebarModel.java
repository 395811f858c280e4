/*
 * Holds the registry of document sidebars, keyed by id, and decides which one is shown in a dock
 * panel. initialize fills the registry inside a read-only transaction. On the side that builds the
 * UI, createSidebarPanel supplies the UI context and panel held in the transient fields, so it
 * must run before getInitialSidebar, showSidebar, close or update. Showing or closing a sidebar
 * updates the stored tab id, the view, the decorations and the parameters callback together.
 * Comment actions go to the signatures sidebar while it is shown, and to the comments sidebar
 * otherwise.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DleReferencesCollector;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.sidebar.approvals.DleApprovalsSidebar;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSidebar;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentsController;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentsModel;
import com.cydevia.alm.shared.dle.sidebar.comments.DleCommentsSidebar;
import com.cydevia.alm.shared.dle.sidebar.document.DleDocumentPropertiesSidebar;
import com.cydevia.alm.shared.dle.sidebar.planning.DlePlanningSidebar;
import com.cydevia.alm.shared.dle.sidebar.signatures.DleSignaturesSidebar;
import com.cydevia.alm.shared.dle.sidebar.testrun.DleTestRunPlanningSidebar;
import com.cydevia.alm.shared.dle.sidebar.toc.DleTocSidebar;
import com.cydevia.alm.shared.dle.sidebar.unreferenced.DleRecycleBinSidebar;
import com.cydevia.alm.shared.dle.sidebar.wi.DleWorkItemPropertiesSidebar;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.ComponentWithChangesImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Model for collections of sidebars. Concrete sidebars extend
 * DleSidebar and are registered in {@link #initialize} as DleSidebar instances.
 * 
 */

public class DleSidebarModel implements IsSerializable, Serializable, CommonComponentWithChanges.Provider {

    /**
     * Lets each sidebar constructor run inside an anonymous class that may throw checked
     * exceptions; addSidebarAndLog wraps any such exception in a RuntimeException.
     */
    private interface Callable<T> {
        @Nullable T call() throws Exception ;
    }

    /**
     * Area name written to the transaction log around the creation of each sidebar.
     */
    private static final String LOG_AREA = "sidebars";

    /**
     * Key in the UI data where showSidebar stores the id of the last shown sidebar;
     * getInitialSidebar reads it back.
     */
    public final static String DOCUMENT_SIDEBAR_TAB = "document.sidebar.tab";

    private DleModel dleModel;

    /**
     * Sidebars keyed by their own getId value, while the typed getters below look them up by fixed
     * ids such as "comments", so those keys must match. Only the recycle bin entry may be absent.
     */
    @NotNull
    private StrictMap<String, DleSidebar> sidebars = new StrictMapImpl<String, DleSidebar>();

    /**
     * Transient, so it is not serialized; createSidebarPanel creates it and update resets it.
     */
    private transient DeletedWorkItems deletedWorkItems; 

    /**
     * Set by createSidebarPanel; every method that builds widgets or reads UI data needs it.
     */
    private transient UiContext uiContext;

    private transient SharedDockLayoutPanel panel;

    /**
     * Null while no sidebar is shown; showSidebar and close keep it in step with the panel
     * content.
     */
    private transient DleSidebar shownSidebar;

    /**
     * Cached result of getCommentsController; update sets it to null so the next request rebuilds
     * it.
     */
    @Nullable
    private transient DleCommentsController commentsController;

    /**
     * Run after each show or close, because the result of getParameters depends on the shown
     * sidebar.
     */
    private transient Runnable parametersChangedCallback;

    /**
     * Supplies the referenced comment ids to getCommentsController; initialize sets it and update
     * replaces it.
     */
    private DleReferencesCollector referencesCollector;

    /**
     * No-argument constructor for GWT RPC, which creates IsSerializable instances before filling
     * their fields.
     */
    private DleSidebarModel() {
        super();
    }

    public DleSidebarModel(@NotNull DleModel dleModel) {
        super();
        this.dleModel = dleModel;

    }

    /**
     * Creates and registers all sidebars; the recycle bin sidebar is added only when the page is editable.
     * 
     * @param transaction
     * @param document
     * @param referencesCollector
     */
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction, @NotNull final InternalDocument document, @NotNull final DleReferencesCollector referencesCollector) {
        // Stored first because getCommentsController reads it later. Each sidebar is created
        // through addSidebarAndLog, so its construction is logged under its own id, and a failing
        // constructor ends the whole initialization with a RuntimeException.
        this.referencesCollector = referencesCollector;
        
        addSidebarAndLog(transaction, "comments", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleCommentsSidebar(DleSidebarModel.this);
            }
        });
        addSidebarAndLog(transaction, "work-item", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleWorkItemPropertiesSidebar(DleSidebarModel.this, transaction);
            }
        });
        
        // Without this entry getRecycleBinSidebar returns null, which fillSwitchMenu checks for.
        if (dleModel.getPermissions().isPageEditable()) {
            addSidebarAndLog(transaction, "unreferenced", new Callable<DleSidebar>() {
                @Override public DleSidebar call() throws Exception {
                    return new DleRecycleBinSidebar(DleSidebarModel.this);
                }
            });
        }
        
        addSidebarAndLog(transaction, "signatures", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleSignaturesSidebar(DleSidebarModel.this, document);
            }
        });
        addSidebarAndLog(transaction, "document", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleDocumentPropertiesSidebar(DleSidebarModel.this, document, transaction.context());
            }
        });
        addSidebarAndLog(transaction, "toc", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleTocSidebar(DleSidebarModel.this);
            }
        });
        addSidebarAndLog(transaction, "attachments", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleAttachmentsSidebar(DleSidebarModel.this, document, transaction.context());
            }
        });
        addSidebarAndLog(transaction, "approvals", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleApprovalsSidebar(DleSidebarModel.this, transaction);
            }
        });
        addSidebarAndLog(transaction, "planning", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DlePlanningSidebar(DleSidebarModel.this);
            }
        });
        addSidebarAndLog(transaction, "testrun", new Callable<DleSidebar>() {
            @Override public DleSidebar call() throws Exception {
                return new DleTestRunPlanningSidebar(DleSidebarModel.this);
            }
        });
    }

    /**
     * txLogEnded sits in finally, so every log entry that was begun is closed even when the
     * constructor throws; a null sidebar is skipped instead of registered.
     */
    private void addSidebarAndLog(@NotNull InternalReadOnlyTransaction transaction, @NotNull String id, @NotNull Callable<DleSidebar> callable) {
        transaction.utils().txLogBegan(LOG_AREA, id);
        try {
            DleSidebar sidebar = callable.call();
            if (sidebar != null) {
                addSidebar(sidebar);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            transaction.utils().txLogEnded(LOG_AREA, id);
        }
    }

    private void addSidebar(@NotNull DleSidebar sidebar) {
        sidebars.put(sidebar.getId(), sidebar);
    }

    /**
     * Takes over the state of a freshly loaded model and refreshes the sidebars from it.
     * 
     * @param upToDateModel
     */
    public void update(@NotNull final DleSidebarModel upToDateModel) {
        // The comments controller is cleared so that getCommentsController rebuilds it from the
        // new referenced comment ids instead of returning the cached one.
        this.referencesCollector = upToDateModel.referencesCollector;
        this.commentsController = null;
        getCommentsSidebar().update(upToDateModel);
        getSignaturesSidebar().update(upToDateModel);
        getDocumentPropertiesSidebar().update(upToDateModel);
        getAttachmentsSidebar().update(upToDateModel);
        getWorkItemPropertiesSidebar().update();
        // The approvals sidebar is refreshed only while it is shown, and it gets the current UI
        // context before its update.
        if (getApprovalsSidebar().isShown()) {
            getApprovalsSidebar().setContext(uiContext);
            getApprovalsSidebar().update(upToDateModel);
        }
        getPlanningSidebar().update();
        // Requires createSidebarPanel to have run, because that method creates deletedWorkItems.
        deletedWorkItems.reset();
    }

    /**
     * Re-renders the current sidebar with the stored UI context; does nothing when no sidebar is
     * shown.
     */
    public void refreshShownSidebar() {
        if (shownSidebar != null) {
            shownSidebar.show(uiContext);
        }
    }

    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        if (shownSidebar != null) {
            shownSidebar.updateForChangedSelection(eventContext);
        }
    }

    @NotNull
    public SharedWidget<?> createSidebarPanel(@NotNull UiContext context) {
        // A new instance per panel, so each call also starts a fresh deleted work items list for
        // getDeletedWorkItems.
        deletedWorkItems = new DeletedWorkItems();
        this.uiContext = context;
        panel = uiContext.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarContainer");
        return panel;
    }

    /**
     * Returns null for an unknown id, and for "unreferenced" when the page was not editable at
     * initialize.
     */
    @Nullable
    public DleSidebar getSidebarById(@NotNull String id) {
        return sidebars.get(id);
    }

    private boolean isSidebarVisible() {
        if (shownSidebar == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean shouldBeVisible(@NotNull UiContext context) {
        return context.uiData().getBoolean("document.sidebar.visible");
    }

    private boolean isSidebarFromUrl() {
        Object sidebarFromUrl = dleModel.getNavigationHelper().getParameters().get("sidebar");
        if (sidebarFromUrl == null) {
            return (false);
        } else {
            return (true);
        }
    }

    /**
     * True when any of three sources asks for it: the stored UI flag, a sidebar that is already
     * shown, or a "sidebar" entry in the navigation parameters.
     */
    public boolean isShowSidebar(@NotNull UiContext context) {
        if ((shouldBeVisible(context)) || (isSidebarVisible()) || (isSidebarFromUrl())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A "sidebar" navigation parameter overrides the stored tab, and an id with no registered
     * sidebar falls back to comments. Example: with stored tab "toc" and parameter "attachments"
     * the result is the attachments sidebar; with parameter "xyz" no sidebar matches, so the
     * result is the comments sidebar, not the table of contents.
     */
    @NotNull
    public DleSidebar getInitialSidebar() {
        String sidebarId = uiContext.uiData().getString(DOCUMENT_SIDEBAR_TAB);
        String sidebarFromUrl = dleModel.getNavigationHelper().getParameters().get("sidebar");
        DleSidebar initialSidebar;
        if (sidebarFromUrl != null) {
            sidebarId = sidebarFromUrl;
        }
        if (sidebarId != null) {
            initialSidebar = getSidebarById(sidebarId);
        } else {
            initialSidebar = null;
        }
        if (initialSidebar == null) {
            initialSidebar = ObjectUtils.notNull(getCommentsSidebar());
        }
        return (initialSidebar);
    }

    /**
     * The previous sidebar gets onHide before it is replaced. The id goes to the UI data so
     * getInitialSidebar can restore it. Decorations are refreshed because getDecorator now returns
     * the new sidebar's decorator, and the callback fires because getParameters has changed too.
     */
    public void showSidebar(@NotNull DleSidebar sidebar, @NotNull SharedWidget<?> widget) {
        if (shownSidebar != null) {
            shownSidebar.onHide();
        }
        shownSidebar = sidebar;
        uiContext.uiData().setString(DOCUMENT_SIDEBAR_TAB, sidebar.getId());

        panel.setCenter(widget);
        dleModel.getView().showSidebar();
        dleModel.getDecorationModel().handleSidebarChanged();
        fireParametersChangedCallback();
    }

    public void close() {
        if (shownSidebar != null) {
            shownSidebar.onHide();
        }
        shownSidebar = null;
        // An empty HTML panel takes the place of the old widget, so that widget no longer shows in
        // the dock panel.
        panel.setCenter(uiContext.create().composite().htmlPanel(""));
        dleModel.getView().hideSidebar();
        // Removing the parameter stops isShowSidebar and getInitialSidebar from reopening this
        // sidebar from the navigation parameters.
        dleModel.getNavigationHelper().getParameters().remove("sidebar");
        dleModel.getDecorationModel().handleSidebarChanged();
        fireParametersChangedCallback();
    }

    @NotNull
    public DleModel getDleModel() {
        return (dleModel);
    }

    /**
     * Each typed getter casts the registry entry for a fixed id and passes it through
     * ObjectUtils.notNull; only getRecycleBinSidebar may return null.
     */
    @NotNull
    public DleCommentsSidebar getCommentsSidebar() {
        return ((DleCommentsSidebar) ObjectUtils.notNull(getSidebarById("comments")));
    }

    @NotNull
    public DleWorkItemPropertiesSidebar getWorkItemPropertiesSidebar() {
        return ((DleWorkItemPropertiesSidebar) ObjectUtils.notNull(getSidebarById("work-item")));
    }

    @Nullable
    public DleRecycleBinSidebar getRecycleBinSidebar() {
        return (DleRecycleBinSidebar)getSidebarById("unreferenced");
    }

    @NotNull
    public DleSignaturesSidebar getSignaturesSidebar() {
        return ((DleSignaturesSidebar) ObjectUtils.notNull(getSidebarById("signatures")));
    }

    @NotNull
    public DleDocumentPropertiesSidebar getDocumentPropertiesSidebar() {
        return ((DleDocumentPropertiesSidebar) ObjectUtils.notNull(getSidebarById("document")));
    }

    @NotNull
    public DleTocSidebar getTocSidebar() {
        return ((DleTocSidebar) ObjectUtils.notNull(getSidebarById("toc")));
    }

    @NotNull
    public DleAttachmentsSidebar getAttachmentsSidebar() {
        return ((DleAttachmentsSidebar) ObjectUtils.notNull(getSidebarById("attachments")));
    }
    
    @NotNull
    public DleApprovalsSidebar getApprovalsSidebar() {
        return (DleApprovalsSidebar) ObjectUtils.notNull(getSidebarById("approvals"));
    }

    @NotNull
    public DleTestRunPlanningSidebar getTestRunPlanningSidebar() {
        return (DleTestRunPlanningSidebar) ObjectUtils.notNull(getSidebarById("testrun"));
    }

    @NotNull
    public DlePlanningSidebar getPlanningSidebar() {
        return (DlePlanningSidebar) ObjectUtils.notNull(getSidebarById("planning"));
    }

    /**
     * Runs the action at once when the sidebar is already shown. Otherwise the sidebar gets the UI
     * context and the action is passed to its show call.
     */
    private void executeAfterShowing(@NotNull DleCommentsSidebar sidebarToShow, @NotNull Runnable runnable) {
        if (shownSidebar == sidebarToShow) {
            runnable.run();
        } else {
            sidebarToShow.setContext(uiContext);
            sidebarToShow.show(runnable);
        }
    }

    /**
     * Places the insertion range just after the clicked marker node. When the signatures sidebar
     * is shown, it gets the marker id first; only when it returns false is the comments sidebar
     * shown, if needed, and asked to handle the click.
     */
    public void handleClickOnCommentMarker(@NotNull final HtmlNode target, @NotNull DleEventContext context) {
        context.setHtmlRange(HtmlRange.createAfterNode(target));
        boolean handled = false;
        if (shownSidebar == getSignaturesSidebar()) {
            handled = getSignaturesSidebar().handleClickOnCommentMarker(target.getId());
        }
        if (!handled) {
            handleClickOnCommentMarker(getCommentsSidebar(), target);
        }
    }

    private void handleClickOnCommentMarker(@NotNull final DleCommentsSidebar commentsSidebar, @NotNull final HtmlNode target) {
        executeAfterShowing(commentsSidebar, new Runnable() { @Override public void run() {
            commentsSidebar.handleClickOnCommentMarker(target.getId());
        } } );
    }

    /**
     * Opens the comments sidebar when needed, then inserts a comment there.
     */
    public void insertComment() {
        final DleCommentsSidebar commentsSidebar = getCommentsSidebar();
        executeAfterShowing(commentsSidebar, new Runnable() { @Override public void run() {
            commentsSidebar.insertComment();
        } } );
    }

    public void insertSignatureComment() {
        getSignaturesSidebar().insertSignatureComment(null, null);
    }

    /**
     * Routed by the shown sidebar: the signatures sidebar when it is shown, otherwise the comments
     * sidebar, even when that one is hidden.
     */
    public void onResolvedCommentsSwitched() {
        DleSignaturesSidebar signaturesSidebar = getSignaturesSidebar();
        if (shownSidebar == signaturesSidebar) {
            signaturesSidebar.onResolvedCommentsSwitched();
        } else {
            getCommentsSidebar().onResolvedCommentsSwitched();
        }
    }

    /**
     * The menu order differs from the registration order. The recycle bin item appears only when
     * that sidebar is registered, and a separator splits the document-related sidebars from
     * approvals, test run planning and planning.
     */
    public void fillSwitchMenu(@NotNull UiContext context, @NotNull WithMenu button) {
        button.addMenuItem(getCommentsSidebar().createMenuItem(context));
        button.addMenuItem(getWorkItemPropertiesSidebar().createMenuItem(context));
        DleRecycleBinSidebar recycleBinSidebar = getRecycleBinSidebar();
        if (recycleBinSidebar != null) {
            button.addMenuItem(recycleBinSidebar.createMenuItem(context));
        }
        button.addMenuItem(getSignaturesSidebar().createMenuItem(context));
        button.addMenuItem(getDocumentPropertiesSidebar().createMenuItem(context));
        button.addMenuItem(getTocSidebar().createMenuItem(context));
        button.addMenuItem(getAttachmentsSidebar().createMenuItem(context));
        button.addSeparator();
        button.addMenuItem(getApprovalsSidebar().createMenuItem(context));
        button.addMenuItem(getTestRunPlanningSidebar().createMenuItem(context));
        button.addMenuItem(getPlanningSidebar().createMenuItem(context));
    }

    @Nullable
    public DleSidebar getShownSidebar() {
        return (shownSidebar);
    }

    @Nullable
    public DleDecorator getDecorator() {
        if (shownSidebar != null) {
            return (shownSidebar.getDecorator());
        } else {
            return (null);
        }
    }

    /**
     * Null until createSidebarPanel has run.
     */
    @NotNull
    public DeletedWorkItems getDeletedWorkItems() {
        return (deletedWorkItems);
    }

    /**
     * Returns a new LinkedHashMap copy of the shown sidebar's parameters, which is empty when the
     * sidebar reports none. Returns null when no sidebar is shown, so callers can tell "no
     * sidebar" apart from "no parameters".
     */
    @Nullable
    public Map<String, String> getParameters() {
        if (shownSidebar != null) {
            Map<String, String> parameters = new LinkedHashMap<String, String>();

            Map<String, String> sidebarParameters = shownSidebar.getParameters();

            if (sidebarParameters != null) {
                parameters.putAll(sidebarParameters);
            }
            return parameters;
        } else {
            return null;
        }
    }

    public void setParametersChangedCallback(@Nullable Runnable callback) {
        parametersChangedCallback = callback;
    }

    public void fireParametersChangedCallback() {
        if (parametersChangedCallback != null) {
            parametersChangedCallback.run();
        }
    }

    @Override
    @NotNull
    public CommonComponentWithChanges getComponentWithChanges() {
        // Covers every registered sidebar, whether it is shown or not.
        return new ComponentWithChangesImpl(sidebars.values());
    }

    /**
     * Builds the controller lazily. The first call creates a comments model from the referenced
     * comment ids and the document reference, initializes it through the universal service, caches
     * the controller and passes it to the callback. Later calls answer from the cache until update
     * clears it, so the callback may run at once or only after the RPC completes.
     */
    public void getCommentsController(@NotNull final RPCCallback<DleCommentsController> commentsControllerCallback, @NotNull SharedRpcAwarePanel rpcPanel) {
        if (commentsController == null) {
            final DleCommentsModel commentsModel = new DleCommentsModel(referencesCollector.getReferencedCommentsIds(), getDleModel().getDocumentReference());
            uiContext.service().universalService().initialize(commentsModel, new RPCWidgetCallback<DleCommentsModel>(null, rpcPanel, true) {

                @Override
                public void callback(DleCommentsModel result) {
                    // The client-side setup of the returned model has to happen before the
                    // controller is built on it.
                    result.initializeOnClient(DleSidebarModel.this.getDleModel());
                    DleSidebarModel.this.commentsController = new DleCommentsController(result, DleSidebarModel.this.uiContext);
                    commentsControllerCallback.callback(DleSidebarModel.this.commentsController);
                }
            });
        } else {
            commentsControllerCallback.callback(commentsController);
        }
    }
}
