/*
 * Serves approvals to the UI over RPC: it loads approval data for a set of work items, saves
 * approval status and comment changes, and counts work items by approval status. Each public entry
 * point runs its work inside TransactionExecuter.execute. Saving also wraps that work in
 * SignedContext.execute with the caller's signed flag, and when signed is true it marks the listed
 * items signed once all work items are saved. Status edits go through setStatus, which uses
 * findApproval to match an approval to a user by local id. The statistics methods either load and
 * classify each work item, or run four index searches and get the "none" count by subtraction.
 */
package com.cydevia.alm.server.services.approvals;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.approvals.ApprovalsService;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalCommentModel;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalPayload;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalStatus;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPayload;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsStatistics;
import com.cydevia.alm.tracker.ApprovalsIndexFunction;
import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.signatures.ESignaturesManager;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.SubterraURI;

import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("serial")
public class ApprovalsServiceImpl extends RPCServlet implements ApprovalsService {

    private static final Logger log = Logger.getLogger(ApprovalsServiceImpl.class);
    /**
     * Looked up once when the servlet instance is built and shared by every method below,
     * including the anonymous runnables.
     */
    private ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    @Override
    public Map<String, ApprovalsData> getApprovalsData(final Set<String> uris, final String userId, final boolean full, final String uiRole) {
        // Started before the transaction begins, so the debug timing includes transaction setup as
        // well as the read.
        final MeasureTime time = new MeasureTime();
        Map<String, ApprovalsData> result = TransactionExecuter.execute(new RunnableWEx<Map<String, ApprovalsData>>() {
            @Override
            public Map<String, ApprovalsData> runWEx() throws Exception {
                // A new reader is built for each call with the user, the full flag and the UI
                // role, and its map is returned as is; the key set of that map is decided by the
                // reader.
                return new ApprovalsDataReader(userId, full, uiRole).read(uris);
            }
        });

        if (log.isDebugEnabled()) {
            log.debug("Finished approvals data loading for " + uris.size() + " work items in " + time);
        }

        return result;
    }

    /**
     * Compares local object names rather than object identity, so two IUser instances for the same
     * account match. searchedUser is expected to be non-null; an approval whose user is null
     * yields a null id and never matches.
     */
    private static boolean isUserApproval(IApprovalStruct approval, IUser searchedUser) {
        return getUserId(searchedUser).equals(getUserId(approval.getUser()));
    }

    private static String getUserId(IUser user) {
        return user != null ? user.getLocalId().getObjectName() : null;
    }

    /**
     * Falls back to NONE in three cases: the struct is null, it has no status, or fromStatusId
     * does not recognise the id. For example, a struct whose status id is unknown to
     * ApprovalStatus gives NONE rather than null, so callers never get null back.
     */
    static ApprovalStatus getApprovalStatus(IApprovalStruct approvalStruct) {
        if (approvalStruct != null && approvalStruct.getStatus() != null) {
            String statusId = approvalStruct.getStatus().getId();
            ApprovalStatus status = ApprovalStatus.fromStatusId(statusId);
            if (status != null) {
                return status;
            }
        }
        return ApprovalStatus.NONE;
    }

    @Override
    public void saveApprovals(final Map<String, ApprovalsPayload> approvals, final boolean signed, final @Nullable StrictList<WorkItemReference> secureItemsToComment) {
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                SignedContext.execute(signed, new RunnableWEx<Void>() {
                    @Override
                    public Void runWEx() throws Exception {
                        saveApprovalsImpl(approvals, signed, secureItemsToComment);
                        return null;
                    }
                });
                return null;
            }
        });
    }

    /**
     * The map goes from work item URI to payload, and each payload maps user ids to per-user
     * changes. For each user, the status change is applied first, then new comments and
     * resolved-flag changes. The work item is saved once, only if something changed. Null payload
     * entries are skipped.
     */
    public void saveApprovalsImpl(final Map<String, ApprovalsPayload> approvals, final boolean signed, final @Nullable StrictList<WorkItemReference> secureItemsToComment) throws URISyntaxException {
        for (Map.Entry<String, ApprovalsPayload> entry : approvals.entrySet()) {
            ApprovalsPayload wiServerPayload = entry.getValue();
            if (wiServerPayload != null) {
                boolean modified = false;
                SubterraURI wiUri = SubterraURI.getSubterraURI(entry.getKey());
                IWorkItem workItem = trackerService.getWorkItem(wiUri);
                Map<String, ApprovalPayload> payloads = wiServerPayload.getPayloads();
                // Each key is a user id, resolved through the projects service on every iteration.
                for (String userId : payloads.keySet()) {
                    IUser user = trackerService.getProjectsService().getUser(userId);
                    ApprovalPayload payload = payloads.get(userId);
                    // A null payload, or one not flagged as modified, is skipped entirely,
                    // comments included, even if it carries a status.
                    if (payload != null && payload.isModified()) {
                        if (payload.isStatusModified()) {
                            // The |= keeps modified true once any earlier user or step has changed
                            // the item.
                            modified |= setStatus(workItem, user, payload.getStatus());
                        }

                        for (ApprovalCommentModel comment : payload.getModifiedComments()) {
                            if (comment.isNew()) {
                                // A new comment with empty text is dropped without error and does
                                // not mark the work item modified.
                                if (!ObjectUtils.emptyString(comment.getCommentText())) {
                                    Text text = Text.plain(comment.getCommentText());
                                    IComment commentModel;
                                    // With a parent URI the comment becomes a reply under that
                                    // comment; without one it becomes a top-level comment on the
                                    // work item, using the localized approvals title.
                                    if (comment.getParentUri() != null) {
                                        IComment parentComment = (IComment) trackerService.getDataService().getInstance(SubterraURI.fromString(comment.getParentUri()));
                                        commentModel = parentComment.createChildComment(text, false);
                                    } else {
                                        String title = Localization.getString("approvals.comment.title");
                                        commentModel = workItem.createComment(text, title, null);
                                    }
                                    // Every new comment is tagged "approvals", but the resolved
                                    // flag is applied only to root comments; a resolved flag on a
                                    // reply is ignored.
                                    commentModel.getTags().addOption("approvals");
                                    if (comment.isRootComment() && comment.isResolved()) {
                                        commentModel.setResolvedComment(true);
                                    }
                                    // The comment is saved on its own, and modified is set so the
                                    // work item is saved as well at the end.
                                    commentModel.save();
                                    modified = true;
                                }
                            } else {
                                // For existing comments only root comments are looked at, and only
                                // their resolved state is synced. The comment is saved only when
                                // the stored state differs from the requested one.
                                if (comment.isRootComment()) {
                                    IComment parentComment = (IComment) trackerService.getDataService().getInstance(SubterraURI.fromString(comment.getUri()));
                                    if (comment.isResolved() != parentComment.isResolvedComment()) {
                                        parentComment.setResolvedComment(comment.isResolved());
                                        parentComment.save();
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // One save per work item, after the changes for all of its users have been
                // applied.
                if (modified) {
                    workItem.save();
                }
            }
        }

        // Runs only after every work item in the map has been processed, and only for signed saves
        // with a non-null list.
        if (signed && secureItemsToComment != null) {
            addSecureApprovalComments(secureItemsToComment);
        }
    }

    /**
     * The HashSet removes duplicate references, so this relies on WorkItemReference equality, and
     * it visits them in no fixed order. A reference that resolves to null or to an unresolvable
     * item is skipped; each remaining item is passed to markSigned once.
     */
    private void addSecureApprovalComments(@NotNull StrictList<WorkItemReference> secureItemsToComment) {
        ESignaturesManager eSignaturesManager = ESignaturesManager.getInstance();
        Set<WorkItemReference> items = new HashSet<WorkItemReference>(secureItemsToComment.toArrayList());
        for (WorkItemReference reference : items) {
            IWorkItem wi = this.trackerService.getWorkItem(reference.projectId(), reference.id());
            boolean notUnresolvableWI = wi != null && !wi.isUnresolvable();
            if (notUnresolvableWI) {
                eSignaturesManager.markSigned(wi);
            }
        }
    }

    /**
     * Returns whether the approvals list changed. No approval and a null or NONE status gives
     * false. No approval and a real status adds the user as approvee, then sets the status. An
     * existing approval and a null or NONE status removes it. An existing approval with the same
     * status id gives false. For example, an existing WAITING approval set to APPROVED gets a new
     * status option and returns true.
     */
    protected boolean setStatus(IWorkItem workItem, IUser user, ApprovalStatus newStatus) {
        boolean modified = false;
        IApprovalStruct approval = findApproval(workItem, user);

        if (approval == null) {
            // add new
            // We don't want to add new approve with status none or no status
            if (newStatus == null || newStatus == ApprovalStatus.NONE) {
                return false;
            }

            workItem.addAprovee(user);
            // Looked up again after addAprovee so that the status below is set on the struct that
            // now sits in the work item's approvals.
            approval = findApproval(workItem, user);
            modified = true;
        }

        // This branch is reached only with an existing approval, because a missing approval with a
        // null or NONE status already returned above.
        if (newStatus == null || newStatus == ApprovalStatus.NONE) {
            // remove
            workItem.getApprovals().remove(approval);
            modified = true;
        } else {
            // modify
            IApprovalStatusOpt oldStatus = approval.getStatus();
            if (oldStatus == null || !isSameStatus(oldStatus, newStatus)) {
                // The option comes from the work item's own project enumeration, so the stored
                // value matches what that project defines for the status id.
                approval.setStatus(getStatusOpt(workItem, newStatus));
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Linear scan that returns the first approval matching the user in the collection's iteration
     * order, or null when none matches.
     */
    static IApprovalStruct findApproval(IWorkItem workItem, IUser user) {
        Collection<IApprovalStruct> approvals = workItem.getApprovals();
        for (IApprovalStruct approval : approvals) {
            if (isUserApproval(approval, user)) {
                return approval;
            }
        }
        return null;
    }

    /**
     * The status id is wrapped as an option of the project's approval-status enumeration and cast
     * to IApprovalStatusOpt.
     */
    private IApprovalStatusOpt getStatusOpt(IWorkItem workItem, ApprovalStatus newStatus) {
        IEnumeration approvalsEnum = workItem.getProject().getApprovalStatusEnum();
        return (IApprovalStatusOpt) approvalsEnum.wrapOption(newStatus.getStatusId());
    }

    /**
     * Equality is by id string only, so two options with the same id count as the same status.
     */
    private boolean isSameStatus(IApprovalStatusOpt statusOpt, ApprovalStatus status) {
        return statusOpt.getId().equals(status.getStatusId());
    }

    @Override
    public ApprovalsStatistics getApprovalsStatistics(final Set<String> uris, final String userId) {
        final MeasureTime time = new MeasureTime();
        ApprovalsStatistics result = TransactionExecuter.execute(new RunnableWEx<ApprovalsStatistics>() {
            @Override
            public ApprovalsStatistics runWEx() throws Exception {
                ApprovalsStatistics result = new ApprovalsStatistics();
                IUser user = trackerService.getProjectsService().getUser(userId);
                for (String uri : uris) {
                    IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
                    if (!workItem.isUnresolvable()) {
                        // Headings are recognised by the literal type id "heading", matching the
                        // "NOT type:heading" clause in the query-based variant.
                        boolean heading = workItem.getType().getId().equals("heading");
                        if (!heading) {
                            addToStatistics(workItem, result, user);
                        }
                        workItem.forget();
                    }
                }
                return result;
            }
        });

        if (log.isDebugEnabled()) {
            log.debug("Finished approvals statistics calculation for " + uris.size() + " work items in " + time);
        }
        return result;
    }

    @Override
    public ApprovalsStatistics getApprovalsStatistics(final Set<String> uris) {
        final MeasureTime time = new MeasureTime();
        ApprovalsStatistics result = TransactionExecuter.execute(new RunnableWEx<ApprovalsStatistics>() {
            @Override
            public ApprovalsStatistics runWEx() throws Exception {
                ApprovalsStatistics result = new ApprovalsStatistics();
                for (String uri : uris) {
                    IWorkItem workItem = trackerService.getWorkItem(SubterraURI.getSubterraURI(uri));
                    if (!workItem.isUnresolvable()) {
                        boolean heading = workItem.getType().getId().equals("heading");
                        if (!heading) {
                            addToStatistics(workItem, result);
                        }
                        workItem.forget();
                    }
                }
                return result;
            }
        });

        if (log.isDebugEnabled()) {
            log.debug("Finished approvals statistics calculation for " + uris.size() + " work items in " + time);
        }
        return result;
    }

    /**
     * Adds exactly one count per work item. Any DISAPPROVED approval wins at once. Otherwise any
     * WAITING gives WAITING, otherwise any APPROVED gives APPROVED, and otherwise NONE. For
     * example, APPROVED, WAITING, APPROVED gives waiting=1 and approved=2, so the item counts as
     * WAITING. A null or empty list, or only unrecognised statuses, counts as NONE.
     */
    private void addToStatistics(IWorkItem workItem, ApprovalsStatistics statistics) {
        Collection<IApprovalStruct> approvals = workItem.getApprovals();
        if (approvals != null && !approvals.isEmpty()) {
            int waiting = 0;
            int approved = 0;
            for (IApprovalStruct approval : approvals) {
                if (approval != null && approval.getStatus() != null) {
                    ApprovalStatus status = ApprovalStatus.fromStatusId(approval.getStatus().getId());
                    if (status == ApprovalStatus.DISAPPROVED) {
                        statistics.add(status);
                        // Returning here keeps the final NONE add from also running, so the item
                        // is not counted twice.
                        return;
                    } else {
                        if (status == ApprovalStatus.WAITING) {
                            waiting++;
                        }
                        if (status == ApprovalStatus.APPROVED) {
                            approved++;
                        }
                    }
                }
            }
            if (waiting > 0) {
                statistics.add(ApprovalStatus.WAITING);
                return;
            } else if (approved > 0) {
                statistics.add(ApprovalStatus.APPROVED);
                return;
            }
        }

        statistics.add(ApprovalStatus.NONE);
    }

    /**
     * A missing approval, a missing status or an unrecognised status id all count as NONE.
     */
    private void addToStatistics(IWorkItem workItem, ApprovalsStatistics statistics, IUser user) {
        IApprovalStruct approval = findApproval(workItem, user);
        ApprovalStatus status = null;
        if (approval != null && approval.getStatus() != null) {
            status = ApprovalStatus.fromStatusId(approval.getStatus().getId());
        }
        statistics.add(status != null ? status : ApprovalStatus.NONE);
    }

    @Override
    public ApprovalsStatistics getApprovalsStatistics(final String query, final IScope scope, final String revision, final boolean documentTree, final String userId) {
        return TransactionExecuter.execute(new RunnableWEx<ApprovalsStatistics>() {
            @Override
            public ApprovalsStatistics runWEx() throws Exception {
                if (revision != null) {
                    return trackerService.getDataService().doInBaseline(revision, new RunnableWEx<ApprovalsStatistics>() {
                        @Override
                        public ApprovalsStatistics runWEx() throws Exception {
                            return getApprovalsStatisticsInternal(query, scope, revision, documentTree, userId);
                        }
                    });
                } else {
                    return getApprovalsStatisticsInternal(query, scope, revision, documentTree, userId);
                }
            }
        });
    }

    /**
     * Builds one query and counts with it: an empty query becomes match-all, then it is limited to
     * the module's work items (documentTree is passed to the module query) or to the scope, and
     * headings are excluded.
     */
    private ApprovalsStatistics getApprovalsStatisticsInternal(final String query, final IScope scope, final String revision, final boolean documentTree, final String userId) {
        String newQuery = query;
        if (ObjectUtils.emptyString(newQuery)) {
            newQuery = "*:*";
        }
        
        IDataService dataService = trackerService.getDataService();
        IQueryHelper queryHelper = dataService.getQueryHelper();
        
        // When no revision is given, the current baseline revision of the data service is used, so
        // the module is resolved in the same view the searches use.
        IModule module = ModulesDataProvider.getModule(scope, revision != null ? revision : dataService.getCurrentBaselineRevision());
        if (module != null) {
            IModuleManager moduleManager = trackerService.getModuleManager();
            String moduleWorkItemsQuery = moduleManager.getModuleWorkItemsQuery(module.getProject(), module.getModuleLocation(), documentTree);
            newQuery = queryHelper.andQuery(newQuery, moduleWorkItemsQuery);
        } else {
            newQuery = PObjectTableDataProvider.handleScopeToQuery(scope, newQuery);
        }
        newQuery = queryHelper.andQuery(newQuery, "NOT type:heading");
        
        int approved = 0;
        int disapproved = 0;
        int waiting = 0;
        
        // Without a user, the counts come from each item's approvalState. With a user, they come
        // from the per-user approval clause built by ApprovalsIndexFunction, so only that user's
        // approval counts.
        if (userId == null) {
            approved = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, "approvalState:" + ApprovalStatus.APPROVED.getStatusId()), null).size();
            disapproved = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, "approvalState:" + ApprovalStatus.DISAPPROVED.getStatusId()), null).size();
            waiting = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, "approvalState:" + ApprovalStatus.WAITING.getStatusId()), null).size();
        } else {
            approved = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, ApprovalsIndexFunction.getApprovalUserAndStatusQuery(userId, ApprovalStatus.APPROVED.getStatusId())), null).size();
            disapproved = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, ApprovalsIndexFunction.getApprovalUserAndStatusQuery(userId, ApprovalStatus.DISAPPROVED.getStatusId())), null).size();
            waiting = dataService.searchInstances("WorkItem", queryHelper.andQuery(newQuery, ApprovalsIndexFunction.getApprovalUserAndStatusQuery(userId, ApprovalStatus.WAITING.getStatusId())), null).size();
        }
        
        
        // NONE is derived, not searched: with all=10, approved=3, disapproved=1 and waiting=2,
        // NONE is 10-6=4. This relies on the three status searches matching disjoint sets of
        // items.
        int all = dataService.searchInstances("WorkItem", newQuery, null).size();
        
        ApprovalsStatistics statistics = new ApprovalsStatistics();
        statistics.set(ApprovalStatus.APPROVED, approved);
        statistics.set(ApprovalStatus.DISAPPROVED, disapproved);
        statistics.set(ApprovalStatus.WAITING, waiting);
        statistics.set(ApprovalStatus.NONE, all - (approved + disapproved + waiting));
        
        return statistics;
    }
}
