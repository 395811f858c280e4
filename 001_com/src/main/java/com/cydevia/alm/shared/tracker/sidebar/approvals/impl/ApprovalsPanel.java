/*
 * Drives the approvals sidebar. It shows the current user's or all users' approval state for the
 * selected tracker items or document items, and turns widget button actions into approve,
 * disapprove, comment, reset, revert, save and filtered-view operations. Approval data lives in
 * ApprovalsModel and its details object; each change to them is followed by updatePanelWidget and
 * a decoration-change event, so the widget and the item decorations stay in step. getUiProxy must
 * run first, because it stores the UI context and creates the widget that almost every other
 * method dereferences. Statistics come from the approvals service asynchronously and are written
 * back into the model before the widget is redrawn.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.links.DocumentLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.dle.sidebar.approvals.DleApprovalsSaveRequest;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsPanel extends AbstractSidebarPanel {

    /**
     * UI data key that persists the my-approvals mode; getUiProxy reads it when the widget is
     * first created and doSwitchMode writes it, so the mode survives reopening the panel.
     */
    private static final String UI_DATA_MY_APPROVALS = "approvals.mode.myApprovals";
    public static final String UI_DATA_DISPLAY_RESOLVED = "approvals.comments.displayResolved";

    /**
     * One callback instance is shared by every widget this panel creates and by the decoration
     * factory, so button presses from either place reach the do* methods of this panel.
     */
    private ApprovalsPanelWidget.ApprovalsPanelWidgetCallback buttonsCallback = new ApprovalsPanelWidgetCallbackImpl(this);

    private ApprovalsModel approvalsModel;

    private SidebarPanelContext panelContext;

    private ApprovalsPanelWidget panelWidget;

    /**
     * Selection as last read from the panel context; it stays null until the first
     * synchronization, and updatePanelWidget then passes null to the widget instead of a set of
     * items.
     */
    private Set<String> selectedUris;

    private ApprovalsDecorationFactory decorationFactory;

    /**
     * Copy of the set given to the last instancesSelected call, used to ignore a repeated
     * notification carrying an equal selection.
     */
    private Set<String> lastSelectedUris;

    public ApprovalsPanel(final SidebarPanelContext panelContext) {
        this.panelContext = panelContext;
        // The model reports decoration changes through this callback, which forwards them to
        // decoration listeners via fireDecorationChanged.
        this.approvalsModel = new ApprovalsModel(panelContext, new ApprovalsModel.ApprovalsModelCallback() {
            @Override
            public void decorationChanged(Set<String> uris) {
                fireDecorationChanged(uris);
            }
        });
        // The factory is built after the model because it reads approval state from it and wires
        // decoration actions to the same button callback.
        this.decorationFactory = new ApprovalsDecorationFactory(this.approvalsModel, buttonsCallback);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Only an explicit "myApprovals" parameter changes the mode; Boolean.valueOf treats any
        // value other than "true" (ignoring case) as false, and an unchanged mode skips the
        // refresh.
        String myApprovalsParam = parameters.get("myApprovals");
        if (myApprovalsParam != null) {
            boolean myApprovals = Boolean.valueOf(myApprovalsParam);
            if (myApprovals != this.approvalsModel.isMyApprovals()) {
                doSwitchMode(myApprovals);
            }
        }
    }

    @Override
    public int getMaxDecorationActionsCount() {
        // Each decoration may show at most three actions.
        return 3;
    }

    @Override
    public boolean hasDecoration() {
        // Decorations exist only once the model holds loaded details.
        if (this.approvalsModel.getDetails() != null) {
            return true;
        }
        return false;
    }

    @Override
    public Decoration getDecoration(final @NotNull String uri, @Nullable final DecoratorReference reference) {
        // The decorator reference is ignored; the decoration depends on the item URI alone.
        return this.decorationFactory.getDecoration(uri);
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(final @NotNull UiContext context_) {
        // A widget that is no longer attached is replaced by a fresh one built on the same model;
        // the invite URL is carried over, the model is pointed at the new widget and its content
        // is redrawn, but the model is not initialized again.
        if (this.panelWidget != null) {
            if (!this.panelWidget.getUiProxy(context_).isStillAttached()) {
                final String inviteURL = this.panelWidget.getInviteURL();
                this.panelWidget =
                        new ApprovalsPanelWidget(this.buttonsCallback, this.panelContext.isTracker(), this.panelContext.isDocument(), this.approvalsModel);
                this.panelWidget.setInviteURL(inviteURL);
                this.approvalsModel.setPanelWidget(this.panelWidget);
                this.panelWidget.getUiProxy(context_);
                updatePanelWidget();
            }
        } else {
            // First call only: the stored context is used by most other methods, the mode is
            // restored from UI data, and the model is initialized with the current user; once the
            // panel context reports initialization, the invite URL is set up and content is
            // loaded.
            this.context = context_;
            this.approvalsModel.setMyApprovals(context_.uiData().getBoolean(UI_DATA_MY_APPROVALS));
            this.panelWidget = new ApprovalsPanelWidget(this.buttonsCallback, this.panelContext.isTracker(), this.panelContext.isDocument(), this.approvalsModel);
            this.panelWidget.getUiProxy(context_);
            this.approvalsModel.initialize(ObjectUtils.notNull(context_.currentUserId()), context_.currentUserName(), this.panelWidget, context_);
            this.panelContext.setInitializedCallbackAndCallback(new ICallback<Void>() {
                public void callback(Void nothing) {
                    ApprovalsPanel.this.setUpInviteURL();
                    ApprovalsPanel.this.resetContent();
                }
            });
        }

        return this.panelWidget.getUiProxy(context_);
    }

    private void setUpInviteURL() {
        String inviteURL = null;

        // An invite URL is offered only for the live state, when neither a baseline revision nor a
        // panel revision is in use; in every other case the widget receives null.
        if (this.context.baselineRevision() == null && this.panelContext.getRevision() == null) {
            // The invite link opens the sidebar in my-approvals mode, without an extra query and
            // without forcing the table tab.
            PortalLink link = createPortalLink(null, true, false);
            if (link != null) {
                inviteURL = link.toEncodedAbsoluteUrl();
            }
        }

        this.panelWidget.setInviteURL(inviteURL);
    }

    @Nullable
    private PortalLink createPortalLink(final String extraQuery, final boolean toMyApprovals, final boolean toTable) {
        String query = this.panelContext.getQuery();
        // The extra query is ANDed with the panel query, so "type:task" plus "X" becomes
        // "(type:task) AND (X)"; a blank extra query keeps the panel query and a blank panel query
        // is replaced by the extra one.
        if (extraQuery != null && !extraQuery.trim().isEmpty()) {
            if ((query != null) && !query.trim().isEmpty()) {
                query = "(" + query + ") AND (" + extraQuery + ")";
            } else {
                query = extraQuery;
            }
        }

        DocumentReference documentReference = this.panelContext.getDocumentReference();

        // toTable forces the table tab; otherwise a tracker keeps its current tree or table view,
        // and a document leaves the tab null so the link uses its default.
        String tab = null;
        if (toTable) {
            tab = "table";
        } else if (this.panelContext.isTracker()) {
            tab = this.panelContext.asTracker().isTree() ? "tree" : "table";
        }

        if (documentReference != null) {
            String baselineRevision = this.context.baselineRevision();
            // When the document is shown at the baseline revision, the link targets the current
            // document instead of that revision.
            if ((baselineRevision != null) && baselineRevision.equals(documentReference.requestedRevision())) {
                documentReference = documentReference.getCurrent();
            }

            DocumentLinkBuilder documentLink = documentReference.createLink(this.context).filter(query).sidebarApprovals(toMyApprovals);

            if (tab != null) {
                documentLink = documentLink.tab(tab);
            }
            return documentLink;

        } else {
            // Without a document, tracker links go to the scoped project's work items when a
            // project id is known and to repository-wide work items otherwise; a context that is
            // neither a document nor a tracker produces null.
            if (this.panelContext.isTracker()) {
                TrackerSidebarPanelContext trackerContext = this.panelContext.asTracker();
                IScope scope = trackerContext.getScope();

                WorkItemsLinkBuilder workItemsLink;
                if ((scope != null) && (scope.getProjectId() != null)) {
                    workItemsLink = this.context.createPortalLink().project(scope.getProjectId()).workItems().query(query).sidebarApprovals(toMyApprovals);
                } else {
                    workItemsLink = this.context.createPortalLink().repository().workItems().query(query).sidebarApprovals(toMyApprovals);
                }

                if (tab != null) {
                    workItemsLink = workItemsLink.tab(tab);
                }

                return workItemsLink;
            }
        }

        return null;
    }

    /**
     * Runs deferred behind the progress indicator; when no details are loaded it only signals
     * completion, and in every case progress is hidden through callback.done.
     */
    void doApprove(final Set<String> uris) {
        doWithProgress(new RunnableWithCallback() {

            @Override
            public void run(final IRunnableCallback callback) {
                if (ApprovalsPanel.this.approvalsModel.getDetails() == null) {
                    callback.done();
                    return;
                }

                changeStatus(uris, ApprovalStatus.APPROVED, new ChangeCallback() {

                    @Override
                    public void callback(Boolean performed, ApprovalStatus status) {
                        callback.done();
                    }
                });
            }

        });
    }

    void doDisapprove(final Set<String> uris) {
        doWithProgress(new RunnableWithCallback() {

            @Override
            public void run(final IRunnableCallback callback) {
                if (ApprovalsPanel.this.approvalsModel.getDetails() == null) {
                    callback.done();
                    return;
                }

                changeStatus(uris, ApprovalStatus.DISAPPROVED, new ChangeCallback() {

                    @Override
                    public void callback(Boolean performed, ApprovalStatus finalStatus) {
                        // && binds tighter than ||, so a comment opens only when the change was
                        // performed and either several items were changed or the single item ended
                        // as DISAPPROVED; a single item toggled back to WAITING or NONE gets no
                        // comment, and a cancelled dialog (performed false, status null) never
                        // reaches the equals call.
                        if (performed && (uris.size() > 1 || (uris.size() == 1) && finalStatus.equals(ApprovalStatus.DISAPPROVED))) {
                            doComment(uris);
                        }
                        callback.done();
                    }
                });
            }

        });
    }

    void doComment(final Set<String> uris) {
        // Nothing happens without items, loaded details, a widget, or comment permission for the
        // whole group.
        if ((uris == null) || (uris.isEmpty()) || this.approvalsModel.getDetails() == null || this.panelWidget == null) {
            return;
        } else if (!this.approvalsModel.getDetails().getGroupPermissions(uris).canComment()) {
            return;
        }

        // Several items share one multi-comment model; a second request while it exists only
        // selects its view instead of creating another.
        if (uris.size() > 1) {
            if (this.approvalsModel.getMultiCommentModel() == null) {
                ApprovalsMultiCommentModel multiModel = new ApprovalsMultiCommentModel(this.approvalsModel, uris);
                this.approvalsModel.setMultiModel(multiModel);
                this.approvalsModel.fireChanged();
                updatePanelWidget();
                fireDecorationChanged(uris);
            } else {
                this.approvalsModel.getMultiCommentModel().getView().select();
            }
        } else if (uris.size() == 1) {
            // A single item's comments model arrives asynchronously; an unsent new root comment is
            // reused, otherwise a new one is created and the widget and decoration are refreshed.
            this.approvalsModel.getCommentsModel(uris.iterator().next(), new ICallback<ApprovalCommentsModel>() {
                @Override
                public void callback(ApprovalCommentsModel model) {
                    final ApprovalCommentModel targetComment;
                    final ApprovalCommentModel existingRootComment = model.getNewRootComment();
                    if (existingRootComment == null) {
                        targetComment = model.createComment();
                        updatePanelWidget();
                        fireDecorationChanged(uris);
                    } else {
                        targetComment = existingRootComment;
                    }
                    // Selection is scheduled rather than called directly, so it runs after the
                    // current call has returned.
                    ApprovalsPanel.this.context.browserProxy().scheduleTimeout(2, new Runnable() {
                        @Override
                        public void run() {
                            targetComment.select();
                        }
                    });
                }
            });
        }
    }

    void doResetApprovals(ApprovalStatus status) {
        // Resets the current selection to the given status, then refreshes model listeners,
        // decorations, widget and statistics in that order.
        this.approvalsModel.getDetails().resetApprovals(this.selectedUris, status);

        this.approvalsModel.fireChanged();
        fireDecorationChanged(this.selectedUris);
        updatePanelWidget();
        updateStatistics();
    }

    void doSave() {
        final StrictList<WorkItemReference> securedItemsToComment = new StrictListImpl<WorkItemReference>();
        // In a tracker the data to be saved goes through secure-action handling, and the save runs
        // from its callback with the signed flag; documents save unsigned with the empty list.
        if (this.panelContext.isTracker()) {
            ((TrackerSidebarPanelContext) this.panelContext).handleSecureActions(this.approvalsModel.getDetails().getDataForSave(null), securedItemsToComment,
                    new SecureActionsDelegate.SecureRunnable() {
                        @Override
                        public void run(boolean signed) {
                            doSaveImpl(signed, securedItemsToComment);
                        }
                    });
        } else {
            doSaveImpl(false, securedItemsToComment);
        }

    }

    private void doSaveImpl(boolean signed, @NotNull StrictList<WorkItemReference> securedItemsToComment) {
        // The details object is captured before the call so a failed save can reinstall it;
        // multi-item comments are split into per-item comments first so that the collected changes
        // include them.
        final ApprovalsDetails oldDetails = this.approvalsModel.getDetails();
        convertMultiToSingleComments();
        this.context.service().approvals().saveApprovals(oldDetails.getUserApprovalChanges(), signed, securedItemsToComment, new RPCWidgetCallback<Void>(null, this.panelWidget.getProgressWidget(), false) {
            @Override
            public void callback(Void nothing) {
                // On success the whole content is reloaded from the server.
                ApprovalsPanel.this.resetContent();
            }

            @Override
            public boolean handleError(Throwable caught) {
                ApprovalsPanel.this.approvalsModel.setDetails(oldDetails);
                return super.handleError(caught);
            }
        });
    }

    /**
     * Builds the same change set as doSaveImpl, including the comment conversion, but returns it
     * as a request instead of sending it.
     */
    public DleApprovalsSaveRequest getSaveRequest(final boolean secured, @Nullable final StrictList<WorkItemReference> securedItemsToComment) {
        convertMultiToSingleComments();
        return new DleApprovalsSaveRequest(this.approvalsModel.getDetails().getUserApprovalChanges(), ObjectUtils.notNull(this.context.currentUserId()), secured, securedItemsToComment);
    }

    void doClose() {
        // Decorations are refreshed only when the inherited panel callback reports that closing
        // actually happened.
        if (this.callback.closed()) {
            fireAllDecorationsChanged();
        }
    }

    void doRevert() {
        // Local status changes of the selected items are dropped and the panel is refreshed.
        this.approvalsModel.getDetails().revertStatusChanges(this.selectedUris);
        this.approvalsModel.fireChanged();
        doRefresh();
    }

    void doSwitchMode(boolean myApprovals) {
        // The mode is applied and the panel refreshed before the flag is persisted to UI data.
        this.approvalsModel.setMyApprovals(myApprovals);
        doRefresh();
        this.context.uiData().setBoolean(UI_DATA_MY_APPROVALS, myApprovals);
    }

    protected void changeStatus(final Set<String> uris, ApprovalStatus status_, final ChangeCallback callback) {
        // Only multi-item changes are checked: an item counts as overwritten when it has a saved
        // decision (not NONE or WAITING), that decision is unchanged locally, and it differs from
        // the target; for example, disapproving a selection that contains a saved approval asks
        // for confirmation.
        boolean overwriting = false;
        if (uris.size() > 1) {
            for (String uri : uris) {
                ApprovalStatus originalStatus = this.approvalsModel.getDetails().getOriginalApprovalOfCurrentUser(uri);
                ApprovalStatus currentStatus = this.approvalsModel.getDetails().getCurrentApprovalOfCurrentUser(uri);

                if ((originalStatus != ApprovalStatus.NONE) && (originalStatus != ApprovalStatus.WAITING) && (originalStatus == currentStatus)
                        && (currentStatus != status_)) {
                    overwriting = true;
                    break;
                }
            }
        }

        if (overwriting) {
            this.context.browserProxy().confirm(this.context.localization().getString("approvals.sidebar.overwriteApprovalStatusDialog.title"),
                    this.context.localization().getString("approvals.sidebar.overwriteApprovalStatusDialog.message"), "approvalsOverwrite",
                    new IJSCallback() {
                        @Override
                        public void callBack() {
                            changeStatusNoCheck(uris, status_, callback);
                        }
                    }, new IJSCallback() {
                        @Override
                        public void callBack() {
                            // Cancelling reports performed false with a null status.
                            callback.callback(false, null);
                        }
                    });

        } else {
            changeStatusNoCheck(uris, status_, callback);
        }
    }

    protected void changeStatusNoCheck(final Set<String> uris, ApprovalStatus status_, final ChangeCallback callback) {
        // Items without approve permission are skipped, yet the callback still reports true;
        // newStatus changes only in the single-item case, so every item of a multi-item change
        // gets status_.
        ApprovalStatus newStatus = status_;

        for (String uri : uris) {
            if (this.approvalsModel.getDetails().getPermissions(uri).canApprove()) {
                // Toggle for one item: approving an already approved item sets WAITING, or NONE
                // when the saved approval was NONE, so a click on the active button clears it.
                if (uris.size() == 1) {
                    ApprovalStatus currentStatus = this.approvalsModel.getDetails().getCurrentApprovalOfCurrentUser(uri);
                    if (currentStatus.equals(newStatus)) {
                        newStatus = ApprovalStatus.WAITING;
                        ApprovalStatus originalApproval = this.approvalsModel.getDetails().getOriginalApprovalOfCurrentUser(uri);

                        if (originalApproval.equals(ApprovalStatus.NONE)) {
                            newStatus = ApprovalStatus.NONE;
                        }
                    }
                }
                this.approvalsModel.getDetails().setCurrentUserApproval(uri, newStatus);
            }
        }

        updatePanelWidget();
        fireDecorationChanged(uris);
        callback.callback(true, newStatus);
    }

    protected void updatePanelWidget() {
        if (this.panelWidget == null) {
            return;
        }

        if (this.selectedUris != null) {
            // The selection is copied because the load is asynchronous and heading items are
            // removed from the copy afterwards.
            final Set<String> uris = new HashSet<String>(this.selectedUris);
            this.approvalsModel.getDataLoader().load(uris, true, false, new ICallback<Set<String>>() {

                @Override
                public void callback(Set<String> result) {

                    // The widget is checked again after the load, because the load is
                    // asynchronous.
                    if (ApprovalsPanel.this.panelWidget == null) {
                        return;
                    }

                    Iterator<String> iterator = uris.iterator();
                    while (iterator.hasNext()) {
                        String uri = iterator.next();
                        if (ApprovalsPanel.this.approvalsModel.getDetails() != null) {
                            ApprovalsData data = ApprovalsPanel.this.approvalsModel.getDetails().getData(uri, false);
                            // Heading items are never shown in the widget; they are dropped only
                            // when details are loaded and their data is known.
                            if ((data != null) && data.isHeading()) {
                                iterator.remove();
                            }
                        }
                    }
                    ApprovalsPanel.this.panelWidget.update(uris);
                }

            });

        } else {
            this.panelWidget.update(null);
        }
    }

    void doRefresh() {
        doWithProgress(new RunnableWithCallback() {

            @Override
            public void run(IRunnableCallback callback) {
                // All items are read before synchronization, then selection, statistics and widget
                // mode are refreshed, and progress is hidden.
                final Set<String> allUris = ApprovalsPanel.this.panelContext.getAllUris();
                ApprovalsPanel.this.synchronizeWithDocumentStateInternal(false);
                ApprovalsPanel.this.updateStatistics(allUris);
                ApprovalsPanel.this.updateDetails();
                callback.done();
            }

        });
    }

    protected void updateDetails() {
        this.panelWidget.switchMode();
    }

    public void resetContent() {
        // Same sequence as doRefresh but starting from a model reset, without the progress
        // indicator and without switching the widget mode.
        this.approvalsModel.resetContent();
        Set<String> allUris = this.panelContext.getAllUris();
        synchronizeWithDocumentStateInternal(false);
        updateStatistics(allUris);
    }

    protected void updateStatistics() {
        updateStatistics(this.panelContext.getAllUris());
    }

    protected void updateStatistics(final Set<String> allUris) {
        // Documents and document trees compute statistics from item URIs, while other trackers ask
        // the server by query.
        if (!this.panelContext.isTracker() || this.panelContext.asTracker().isDocumentTree()) {
            Set<String> newUris = new HashSet<String>();
            Iterator<String> iterator = allUris.iterator();
            while (iterator.hasNext()) {
                String uri = iterator.next();
                // Temporary items are moved out of the given set, which is therefore changed in
                // place, and are loaded later through instancesCreated once statistics arrive.
                if (JSWorkItem.getObjectIDFromSubterraURI(uri).isTemporary()) {
                    newUris.add(uri);
                    iterator.remove();
                }
            }

            updateStatisticsForDocument(allUris, newUris);
        } else {
            updateStatisticsForTracker();
        }
    }

    private void updateStatisticsForTracker() {
        // A null user id requests statistics for all users; outside my-approvals mode details are
        // not consulted, so they need not be loaded here.
        String userId = this.approvalsModel.isMyApprovals() ? this.approvalsModel.getDetails().getUserId() : null;

        final TrackerSidebarPanelContext trackerContext = this.panelContext.asTracker();
        this.context.service().approvals().getApprovalsStatistics(trackerContext.getQuery(), trackerContext.getScope(), trackerContext.getRevision(),
                trackerContext.isDocumentTree(), userId, new RPCWidgetCallback<ApprovalsStatistics>(null, this.panelWidget.getStatisticsProgressWidget(), true) {

                    @Override
                    public void callback(ApprovalsStatistics result) {
                        ApprovalsPanel.this.approvalsModel.setOriginalStatistics(result);
                        updatePanelWidget();
                    }

                });
    }

    private void updateStatisticsForDocument(final @NotNull Set<String> uris, final @NotNull Set<String> newUris) {
        // The my-approvals variant passes the user id to the service; both variants store the
        // result as original statistics, redraw, then load the temporary items, and
        // instancesCreated returns at once when there are none.
        if (this.approvalsModel.isMyApprovals()) {
            this.context.service().approvals().getApprovalsStatistics(uris, this.approvalsModel.getDetails().getUserId(),
                    new RPCWidgetCallback<ApprovalsStatistics>(null, this.panelWidget.getStatisticsProgressWidget(), true) {

                        @Override
                        public void callback(ApprovalsStatistics result) {
                            ApprovalsPanel.this.approvalsModel.setOriginalStatistics(result);
                            updatePanelWidget();
                            instancesCreated(newUris);
                        }

                    });
        } else {
            this.context.service().approvals().getApprovalsStatistics(uris,
                    new RPCWidgetCallback<ApprovalsStatistics>(null, this.panelWidget.getStatisticsProgressWidget(), true) {

                        @Override
                        public void callback(ApprovalsStatistics result) {
                            ApprovalsPanel.this.approvalsModel.setOriginalStatistics(result);
                            updatePanelWidget();
                            instancesCreated(newUris);
                        }

                    });
        }
    }

    private void synchronizeWithDocumentStateInternal(boolean refreshAllUris) {

        // Selection is reread on every synchronization; in documents, external items are marked
        // read-only in the details, and refreshAllUris is passed on to the external URI lookup.
        this.selectedUris = this.panelContext.getSelectedUris();
        if (this.panelContext.isDocument()) {
            for (String uriExternal : this.panelContext.asDocument().getExternalUris(refreshAllUris)) {
                this.approvalsModel.getDetails().setReadOnly(uriExternal);
            }
        }

        updatePanelWidget();
        fireAllDecorationsChanged();
    }

    @Override
    public void instancesSelected(final @NotNull Set<String> uris) {
        // An equal selection is ignored; otherwise a copy is stored so later changes by the caller
        // cannot affect the comparison.
        if ((this.lastSelectedUris != null) && (this.lastSelectedUris.equals(uris))) {
            return;
        }

        this.lastSelectedUris = new HashSet<String>(uris);
        convertMultiToSingleCommentsWithProgress(new ICallback<Void>() {
            @Override
            public void callback(Void nothing) {
                // At this point selectedUris still holds the previous selection, because it is
                // reread only below, so unused comments are cleaned up on the single item being
                // left.
                if ((ApprovalsPanel.this.selectedUris != null) && (ApprovalsPanel.this.selectedUris.size() == 1)) {
                    String selectedUri = ApprovalsPanel.this.selectedUris.iterator().next();
                    if (ApprovalsPanel.this.approvalsModel.cleanupUnusedComments(selectedUri)) {
                        fireDecorationChanged(ApprovalsPanel.this.selectedUris);
                    }
                    ApprovalsPanel.this.approvalsModel.ensureCommentTextIsSet(selectedUri);
                }

                if (ApprovalsPanel.this.approvalsModel.getDetails() != null) {
                    ApprovalsPanel.this.selectedUris = ApprovalsPanel.this.panelContext.getSelectedUris();

                    updatePanelWidget();
                }
            }
        });
    }

    private void convertMultiToSingleCommentsWithProgress(final ICallback<Void> callback) {
        // The progress indicator is used only when a multi-item comment model exists; otherwise
        // the callback runs at once, synchronously.
        if (this.approvalsModel.getMultiCommentModel() != null) {
            doWithProgress(new RunnableWithCallback() {
                @Override
                public void run(IRunnableCallback runnableCallback) {
                    ApprovalsMultiCommentModel multiModel = ApprovalsPanel.this.approvalsModel.getMultiCommentModel();
                    // The model may have been cleared during the deferral; the progress indicator
                    // is still hidden and the caller's callback still runs.
                    if (multiModel != null) {
                        // After conversion the affected items' decorations are refreshed, since
                        // each now carries its own comment.
                        multiModel.convertToSingleComments();
                        fireDecorationChanged(multiModel.getUris());
                    }
                    runnableCallback.done();
                    callback.callback(null);
                }
            });
        } else {
            callback.callback(null);
        }
    }

    /**
     * Variant without progress, used on the save paths where the conversion must finish before
     * changes are collected.
     */
    private void convertMultiToSingleComments() {
        ApprovalsMultiCommentModel multiModel = this.approvalsModel.getMultiCommentModel();
        if (multiModel != null) {
            multiModel.convertToSingleComments();
        }
    }

    @Override
    public void instancesCreated(final @NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }

        // New items are loaded first; their original statistics are added, then widget and
        // decorations are refreshed and synchronization runs with true so external items are
        // recomputed.
        this.approvalsModel.getDataLoader().load(uris, false, false, new ICallback<Set<String>>() {

            @Override
            public void callback(Set<String> arg) {
                ApprovalsPanel.this.approvalsModel.updateOriginalStatistics(uris);
                updatePanelWidget();
                fireAllDecorationsChanged();
                synchronizeWithDocumentStateInternal(true);
            }

        });
    }

    @Override
    public void instancesUpdated(final @NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }

        // Cached original data is dropped before reloading so the loader fetches current values.
        this.approvalsModel.getDetails().forgetOriginalData(uris);
        this.approvalsModel.getDataLoader().load(uris, false, false, new ICallback<Set<String>>() {

            @Override
            public void callback(Set<String> arg) {
                updatePanelWidget();
                updateStatistics();
            }

        });
    }

    @Override
    public void instancesDeleted(final @NotNull Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }

        for (String uri : uris) {
            // Deleted items are removed from the details before the widget and statistics are
            // refreshed.
            this.approvalsModel.getDetails().remove(uri);
        }

        updatePanelWidget();
        updateStatistics();
    }

    @Override
    public void instancesDropped(final @NotNull List<String> uris, final @Nullable HtmlNode target) {
        // Dropping items onto this panel is not supported and always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        // Without loaded details there are never unsaved changes.
        if ((this.approvalsModel.getDetails() != null) && this.approvalsModel.getDetails().hasChanges()) {
            return true;
        }
        return false;
    }

    public boolean isSecuredApprovalsRequired() {
        // Reports false until details are loaded.
        if ((this.approvalsModel.getDetails() != null) && this.approvalsModel.getDetails().isSecuredApprovalsRequired()) {
            return true;
        }
        return false;
    }

    @Override
    public void clearUnsavedChanges() {
        if (this.approvalsModel.getDetails() != null) {
            this.approvalsModel.getDetails().clearUnsavedChanges();
        }
    }

    @Override
    public void close() {
        doClose();
    }

    public ApprovalsModel getApprovalsModel() {
        return this.approvalsModel;
    }

    private void doWithProgress(final RunnableWithCallback runnable) {
        // Requires the widget from getUiProxy; progress is shown now and the work starts 100 ms
        // later, and progress is hidden only when the work calls done, so each path of a
        // RunnableWithCallback must call it.
        final SharedRpcAwarePanel progressWidget = this.panelWidget.getProgressWidget();
        if (progressWidget != null) {
            progressWidget.showProgress();
        }
        // Deferred so the progress indicator can be shown before the work starts
        this.context.browserProxy().scheduleTimeout(100, new Runnable() {

                    @Override
                    public void run() {

                        runnable.run(new IRunnableCallback() {
                            @Override
                            public void done() {
                                if (progressWidget != null) {
                                    progressWidget.hideProgress();
                                }
                            }
                        });

                    }
                });
    }

    public void doOpenFilteredView(ApprovalStatus status, boolean table) {
        // Headings are excluded only for status NONE outside documents; the query targets the
        // current user in my-approvals mode and all users otherwise, and the link never switches
        // the sidebar to my-approvals.
        boolean excludeHeadings = (status == ApprovalStatus.NONE) && (!this.panelContext.isDocument());
        String query = this.approvalsModel.isMyApprovals() ? status.getQueryForCurrentUser(excludeHeadings) : status.getQueryForAllUsers(excludeHeadings);
        PortalLink link = createPortalLink(query, false, table);
        if (link != null) {
            this.context.browserProxy().navigateTo(link, true);
        }
    }

    /**
     * performed is false with a null status when the overwrite dialog is cancelled; otherwise it
     * is true and status is the one actually applied, which after a single-item toggle may be
     * WAITING or NONE.
     */
    public interface ChangeCallback {
        void callback(Boolean performed, ApprovalStatus status);
    }

    /**
     * Deferred work that receives the completion signal it must call.
     */
    private interface RunnableWithCallback {
        void run(IRunnableCallback callback);
    }

    /**
     * Completion signal that hides the progress indicator.
     */
    private interface IRunnableCallback {
        void done();
    }

}
