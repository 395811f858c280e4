/*
 * Decides what the current user may do in the tracker by combining three sources: permission
 * objects checked by the security service in a work item's or project's context, type- and
 * key-level rules from the persistence policy, and license features reported by the license
 * manager. Most questions come as a pair: a can method that returns a boolean and a checkCan
 * method that throws on denial, and several pairs share one helper that takes a throwDenied flag.
 * Vote and watch operations branch on whether the target user is the caller. The class keeps no
 * mutable state; both collaborators are fixed at construction.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.model.IApprovalStatusOpt;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.FeatureEnum;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.internal.UserLicenseEnum;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;
import com.cydevia.platform.spi.security.IAuthenticationSource;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerPolicy implements ITrackerPolicy {

    /**
     * Work-item key for votes. Its add, remove and read rules decide every vote action on behalf
     * of another user, and they are the fallback when the caller votes.
     */
    private static final String KEY_VOTES = "votes";
    private static final String KEY_WATCHES = "watches";

    /**
     * Checks permission objects and supplies the user named in denial messages; isCurrentUser
     * instead reads the caller through the persistence policy's own security service.
     */
    private final ISecurityService securityService;
    private final IPersistencePolicy persistencePolicy;

    /**
     * Both collaborators are required; a null is rejected at once with an IllegalArgumentException
     * naming it, so no later method checks them again.
     */
    public TrackerPolicy(ISecurityService securityService, IPersistencePolicy persistencePolicy) {
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null");
        }
        if (persistencePolicy == null) {
            throw new IllegalArgumentException("persistencePolicy is null");
        }
        this.securityService = securityService;
        this.persistencePolicy = persistencePolicy;
    }
    
    /**
     * True only when the user's id string equals the caller's id exactly; a null current id gives
     * false, while a null user or a null user id throws NullPointerException.
     */
    private boolean isCurrentUser(IUser user) {
        String current = persistencePolicy.getSecurityService().getCurrentUser();
        return user.getId().equals(current);
    }
    
    @Override
    public boolean canAddVote(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            return canVote(workItem);
        } else {
            return persistencePolicy.canAddElementToKey(workItem, KEY_VOTES);
        }
    }

    @Override
    public void checkCanAddVote(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            checkCanVote(workItem);
        } else {
            persistencePolicy.checkCanAddElementToKey(workItem, KEY_VOTES);
        }
    }

    @Override
    public boolean canSeeVotes(IWorkItem workItem) {
        return persistencePolicy.canReadKey(workItem, KEY_VOTES);
    }

    @Override
    public void checkCanSeeVotes(IWorkItem workItem) {
        persistencePolicy.checkCanReadKey(workItem, KEY_VOTES);
    }

    @Override
    public boolean canRemoveVote(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            return canUnvote(workItem);
        } else {
            return persistencePolicy.canRemoveElementFromKey(workItem, KEY_VOTES);
        }
    }

    @Override
    public void checkCanRemoveVote(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            checkCanUnvote(workItem);
        } else {
            persistencePolicy.checkCanRemoveElementFromKey(workItem, KEY_VOTES);
        }
    }

    @Override
    public boolean canVote(IWorkItem workItem) {
        if (!securityService.hasPermission(new VotingPermission(), workItem.getContextId())
                && !persistencePolicy.canAddElementToKey(workItem, KEY_VOTES)) {
            return false;
        }
        return true;
    }

    @Override
    public void checkCanVote(IWorkItem workItem) {
        try {
            securityService.checkPermission(new VotingPermission(), workItem.getContextId());
        } catch (RuntimeException e) {
            // fall back to the key permission; if that fails too, report the original denial
            try {
                persistencePolicy.checkCanAddElementToKey(workItem, KEY_VOTES);
            } catch (RuntimeException e1) {
                throw e;
            }
        }
    }

    @Override
    public boolean canUnvote(IWorkItem workItem) {
        return true;
    }

    /**
     * Never throws, matching canUnvote.
     */
    @Override
    public void checkCanUnvote(IWorkItem workItem) {
    }

    @Override
    public boolean canAddWatch(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            return canWatch(workItem);
        } else {
            return persistencePolicy.canAddElementToKey(workItem, KEY_WATCHES);
        }
    }

    @Override
    public void checkCanAddWatch(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            checkCanWatch(workItem);
        } else {
            persistencePolicy.checkCanAddElementToKey(workItem, KEY_WATCHES);
        }
    }

    @Override
    public boolean canSeeWatches(IWorkItem workItem) {
        return persistencePolicy.canReadKey(workItem, KEY_WATCHES);
    }

    @Override
    public void checkCanSeeWatches(IWorkItem workItem) {
        persistencePolicy.checkCanReadKey(workItem, KEY_WATCHES);
    }

    @Override
    public boolean canRemoveWatch(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            return true;
        } else {
            return persistencePolicy.canRemoveElementFromKey(workItem, KEY_WATCHES);
        }
    }
    
    @Override
    public void checkCanRemoveWatch(IWorkItem workItem, ITrackerUser trackerUser) {
        if (isCurrentUser(trackerUser)) {
            checkCanUnwatch(workItem);
        } else {
            persistencePolicy.checkCanRemoveElementFromKey(workItem, KEY_WATCHES);
        }
    }

    @Override
    public boolean canWatch(IWorkItem workItem) {
        if (!securityService.hasPermission(new WatchingPermission(), workItem.getContextId())
                && !persistencePolicy.canAddElementToKey(workItem, KEY_WATCHES)) {
            return false;
        }
        return true;
    }

    @Override
    public void checkCanWatch(IWorkItem workItem) {
        try {
            securityService.checkPermission(new WatchingPermission(), workItem.getContextId());
        } catch (RuntimeException e) {
            try {
                persistencePolicy.checkCanAddElementToKey(workItem, KEY_WATCHES);
            } catch (RuntimeException e1) {
                throw e;
            }
        }
    }

    @Override
    public void checkCanUnwatch(IWorkItem workItem) {
    }

    @Override
    public boolean canCreateWorkReport(IContextId contextId) {
        return securityService.hasPermission(new WorkReportPermission(true, "create"), contextId);
    }

    @Override
    public boolean canUseCalendarEditor() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.CalendarsUse);
    }

    @Override
    public boolean canUseCalendarFromSVN() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.CalendarsUse);
    }

    @Override
    public boolean canUseCalendarFromSVN(String userId) {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForUser(FeatureEnum.CalendarsUse, userId);
    }

    @Override
    public boolean canUseLiveDocs() {
        // Both conditions must hold: the platform configuration switch and the LivedocBrowsing
        // feature. The buttons and import variants use the same switch but the
        // LivedocCreationAndManagement feature, so browsing can be allowed while creation is not.
        if (Configuration.getInstance().platform().liveDocs2010Enabled()
                        && LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.LivedocBrowsing)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canUseLiveDocsButtons() {
        if (Configuration.getInstance().platform().liveDocs2010Enabled()
                        && LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.LivedocCreationAndManagement)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canUseLiveDocsImport() {
        if (Configuration.getInstance().platform().liveDocs2010Enabled()
                        && LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.LivedocCreationAndManagement)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canUseModules() {
        // The Modules feature also gates canImportModule and canCreateDocument.
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Modules);
    }

    @Override
    public boolean canReadDocuments() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.DocumentReading);
    }

    @Override
    public boolean canUseWFDesigner() {
        return LicenseSecurityManager.getLicenseManager()
                .isFeatureAvailableForCurrentUser(FeatureEnum.WorkflowGraphicalEditor);
    }

    @Override
    public boolean canUseWFFromSVN() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.CustomizableWorkflow);
    }

    @Override
    public boolean canUseMSProjectImpExp() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.MSProjectImportAndExport);
    }

    @Override
    public boolean canUseExport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Export);
    }

    @Override
    public boolean canUseImport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Import);
    }

    @Override
    public boolean canUseWordExcelExport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.ExportToWordAndExcel);
    }
    
    @Override
    public boolean canUseExportToLivedocs() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.ExportToLivedocs);
    }
    
    @Override
    public boolean canUseExcelTraceabilityReportExport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.TraceabilityMatrix);
    }

    @Override
    public boolean canUseProjectTemplates() {
        return LicenseSecurityManager.getLicenseManager()
                .isFeatureAvailableForCurrentUser(FeatureEnum.ProjectTemplates);
    }

    @Override
    public boolean canUseBuilds() {
        return LicenseSecurityManager.getLicenseManager()
                .isFeatureAvailableForCurrentUser(FeatureEnum.BuildManagement);
    }

    @Override
    public boolean canUsePDI() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Hats);
    }

    @Override
    public boolean canUseFormConfiguration() {
        return LicenseSecurityManager.getLicenseManager()
                .isFeatureAvailableForCurrentUser(FeatureEnum.FormConfiguration);
    }

    @Override
    public boolean canUseTimeMatrix() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.TimesheetView);
    }

    @Override
    public boolean canUseTrMatrix() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.TraceabilityMatrix);
    }

    @Override
    public boolean canUseMultiEdit() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.MultiEdit);
    }

    @Override
    public boolean canUseTreeTable() {
        return LicenseSecurityManager.getLicenseManager()
                .isFeatureAvailableForCurrentUser(FeatureEnum.WorkItemTreeView);
    }

    @Override
    public boolean canUseTreeTableExport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.ExportOfTreeTable);
    }

    @Override
    public boolean canUseTreeMultiEdit() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.TreeMultiEdit);
    }

    @Override
    public boolean canUseWorkReport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.WorkReports);
    }

    @Override
    public boolean canUseBaselines() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Baselines);
    }

    @Override
    public boolean canUsePercentualAssignement() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                        FeatureEnum.PercentualAssignment);
    }

    @Override        
    public boolean canUseExcelRoundTrip() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.ExcelRoundTrip);
    }
    
    @Override
    public boolean canUseExcelImport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.ExcelImport);
    }
    
    @Override
    public boolean canUseExcelImportOfTestSteps() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.ExcelImportOfTestSteps);
    }

    @Override
    public void checkCanUseExcelImportOfTestSteps() {
        if (!canUseExcelImportOfTestSteps()) {
            String user = securityService.getCurrentUser();
            throw new PermissionDeniedException(user, null, null, 
                    Localization.getString("permission.denied.excelImportOfTestSteps"));
        }
    }
    
    @Override
    public boolean canUsePercentualAssignment(String userId) {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForUser(
                        FeatureEnum.PercentualAssignment, userId);
    }

    @Override
    public boolean canUseWiki() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Wiki);
    }

    @Override
    public boolean canUseUnrestrictedWiki() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Wiki);
    }

    @Override
    public boolean canUseXmlExport() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.XmlExport);
    }

    @Override
    public boolean canUseAccessManagement() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.AccessManagement);
    }

    @Override
    public boolean canImportModule(IContextId contextId) {
        if (canUseModules() && persistencePolicy.canCreateInstances("Module", contextId)
                && persistencePolicy.canCreateInstances("WorkItem", contextId)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreateDocument(IContextId contextId) {
        if (canUseModules() && persistencePolicy.canCreateInstances("Module", contextId)
                && persistencePolicy.canCreateInstances("WorkItem", contextId)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canApproveDisapproveOthers(IWorkItem workItem) {
        return checkCanApproveDisapproveOthers(workItem, false);
    }

    @Override
    public boolean canResetApprovals(IContextId contextId) {
        return checkCanResetApprovals(contextId, false);
    }

    @Override
    public void checkCanApproveDisapproveOthers(IWorkItem workItem) {
        checkCanApproveDisapproveOthers(workItem, true);
    }

    @SuppressWarnings({ "boxing", "unchecked" })
    public boolean checkCanApproveDisapproveOthers(IWorkItem workItem, boolean throwDenied) {
        ApproveDisapproveOthersPermission permission = new ApproveDisapproveOthersPermission();
        boolean permitted = securityService.hasPermission(permission, workItem.getContextId());
        if (!permitted && throwDenied) {
            String user = securityService.getCurrentUser();
            String msg = Localization.getString("permission.denied.approveDisapproveOthers", 
                    new String[]{workItem.getId()});
            throw new PermissionDeniedException(user, permission, workItem.getContextId(), msg);
        }
        return permitted;
    }

    @SuppressWarnings("boxing")
    public boolean checkCanResetApprovals(IContextId contextId, boolean throwDenied) {
        ResetApprovalsPermission permission = new ResetApprovalsPermission();
        boolean permitted = securityService.hasPermission(permission, contextId);
        if (!permitted && throwDenied) {
            String user = securityService.getCurrentUser();
            String msg = Localization.getString("permission.denied.resetApprovals");
            throw new PermissionDeniedException(user, permission, contextId, msg);
        }
        return permitted;
    }

    @Override
    public void checkCanApproveDisapprove(IWorkItem workItem, IApprovalStruct approval, IEnumOption newApprovalStatus) {
        // Order matters. An approval that is not yet approved or disapproved passes at once if the
        // caller may modify the work item. Otherwise, the caller's own approval, when the caller
        // lacks the others permission, needs the modify rule on the approvals key, and every other
        // case needs the others permission. Example: the caller's own approval is already approved
        // and the caller lacks the others permission, so the approvals key check decides.
        IApprovalStatusOpt status = approval.getStatus();
        if (!isApprovedOrDisapproved(status) && persistencePolicy.canModifyInstance(workItem)) {
            // allow changing approval
            return;
        }
        if (isCurrentUserApproval(approval) && !canApproveDisapproveOthers(workItem)) {
            checkCanApproveDisapprove(workItem);
        } else {
            checkCanApproveDisapproveOthers(workItem);
        }
    }

    private boolean isApprovedOrDisapproved(IApprovalStatusOpt status) {
        // A null status counts as neither value. Example: an id of "approved" or "disapproved"
        // gives true, while a null status or any other id gives false, which opens the early exit
        // in checkCanApproveDisapprove.
        String statusId = status != null ? status.getId() : null;
        if (!"approved".equals(statusId) && !"disapproved".equals(statusId)) {
            return false;
        }
        return true;
    }

    private boolean isCurrentUserApproval(IApprovalStruct approval) {
        // Compares the approval's user with the caller through isCurrentUser, so an approval
        // without a user throws NullPointerException.
        return isCurrentUser(approval.getUser());
    }

    @Override
    public void checkCanApproveDisapprove(IWorkItem workItem) {
        checkCanApproveDisapprove(workItem, true);
    }
    
    @SuppressWarnings("boxing")
    private boolean checkCanApproveDisapprove(IWorkItem workItem, boolean throwDenied) {
        // In throwing mode the persistence check throws on denial, and permitted stays true only
        // because reaching the return means it passed. In non-throwing mode the answer of
        // canModifyKey is returned.
        boolean permitted = true;
        if (throwDenied) {
            persistencePolicy.checkCanModifyKey(workItem, "approvals");
        } else {
            permitted = persistencePolicy.canModifyKey(workItem, "approvals");
        }
        return permitted;
    }
    
    @Override
    public boolean canModifyWorkitems() {
        // A license-level check on the WriteAccess feature, distinct from
        // canModifyWorkItems(IContextId), which asks the persistence policy about the WorkItem
        // type in one context.
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.WriteAccess);
    }

    @Override
    public boolean canModifyPlans() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.PlansModify);
    }

    @Override
    public boolean canBranchDocuments() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.LiveBranchCreationAndManagement);
    }

    @Override
    public boolean canInsertReferencedWorkItems() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(
                FeatureEnum.InsertReferencedWorkItems);
    }

    @Override
    public boolean canCreateWorkItems(IContextId contextId) {
        // A type-level create rule for WorkItem in the context, with no license check.
        return persistencePolicy.canCreateInstances("WorkItem", contextId);
    }

    @Override
    public boolean canModifyWorkItems(IContextId contextId) {
        return persistencePolicy.canModifyInstances("WorkItem", contextId);
    }

    @Override
    public boolean canResolveComments(IWorkItem workItem) {
        return checkCanResolveComments(workItem, false);
    }

    @Override
    public boolean canResolveComments(IModule document) {
        return checkCanResolveComments(document, false);
    }

    private boolean checkCanResolveComments(IWorkItem workItem, boolean throwDenied) {
        // In throwing mode each check runs in order and the first denial propagates, so true is
        // returned only when both passed. The boolean mode requires both, and it skips the key
        // check once instance rights are missing.
        IContextId contextId = workItem.getContextId();
        if (throwDenied) {
            persistencePolicy.checkCanModifyInstances("Comment", contextId);
            persistencePolicy.checkCanModifyKey("Comment", "resolved", contextId);
            return true;
        } else {
            if (persistencePolicy.canModifyInstances("Comment", contextId)
                    && persistencePolicy.canModifyKey("Comment", "resolved", contextId)) {
                return true;
            }
            return false;
        }
    }

    private boolean checkCanResolveComments(IModule document, boolean throwDenied) {
        // Same two-step rule as the work-item version, but for ModuleComment in the document's
        // context.
        IContextId contextId = document.getContextId();
        if (throwDenied) {
            persistencePolicy.checkCanModifyInstances("ModuleComment", contextId);
            persistencePolicy.checkCanModifyKey("ModuleComment", "resolved", contextId);
            return true;
        } else {
            if (persistencePolicy.canModifyInstances("ModuleComment", contextId)
                    && persistencePolicy.canModifyKey("ModuleComment", "resolved", contextId)) {
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean canCommentDocuments(IContextId contextId) {
        return persistencePolicy.canCreateInstances("ModuleComment", contextId);
    }

    @Override
    public boolean canUseDiagramming() {
        // Each Rich Page method checks its own feature, so read access, modifying and modifying
        // widgets can be licensed separately.
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.Diagramming);
    }

    @Override
    public boolean canUseRichPages() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.RichPagesReadAccess);
    }

    @Override
    public boolean canModifyRichPages() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.RichPagesModify);
    }

    @Override
    public boolean canModifyRichPageWidgets() {
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.RichPagesModifyWidgets);
    }

    /**
     * @return null means no reason (i.e. can use ReqIf)
     */
    @Override
    @Nullable
    public String getCannotUseReqIfReason(@Nullable IContextId contextId) {
        return getCannotUseReqIfReason(contextId, false);
    }

    /**
     * @param forImport also require permission to create work items and documents
     * @return null means no reason (i.e. can use ReqIf)
     */
    @Override
    @Nullable
    public String getCannotUseReqIfReason(@Nullable IContextId contextId, boolean forImport) {
        // Checks run in a fixed order, and the first failure returns its localized message: the
        // license feature, a missing context, write access on the ReqIF folder, then, only for
        // import, create rights for WorkItem and then Module. Example: licensed, context given and
        // folder writable, but with forImport true and no Module create rights, this returns the
        // modules message. Null means every check passed.
        if (!LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.ReqIfRoundTrip)) {
            return Localization.getString("license.featureNotAvailable");
        }
        // Runs after the license check, so an unlicensed caller with a null context gets the
        // license message, not the no-project one.
        if (contextId == null) {
            return Localization.getString("reqIf.noProject");
        }
        // The authentication source is looked up on every call and cast to IAuthenticationSource;
        // the permission is then asked for the caller on the exact path built by getBaseLocation.
        IAuthenticationSource authService = (IAuthenticationSource) PlatformContext.getPlatform().lookupService(
                IAuthenticationSource.class);
        AuthenticationSourcePermission authSrcPermission = authService.getAuthSrcPermission(getBaseLocation(contextId),
                securityService.getCurrentUser());
        // ReqIF data lives under the project's ".cydevia/reqif" folder, so the user must be able
        // to write there through the authentication source.
        if (!authSrcPermission.canWrite()) {
            return Localization.getString("richtext.toolbar.operations.reqIFDisabled");
        }

        // The create checks apply only to import, so an export needs only the license, a context
        // and write access.
        if (forImport) {

            if (!persistencePolicy.canCreateInstances("WorkItem", contextId)) {
                return Localization.getString("richtext.toolbar.operations.reqIFImportDisabled.workitems");
            }

            if (!persistencePolicy.canCreateInstances("Module", contextId)) {
                return Localization.getString("richtext.toolbar.operations.reqIFImportDisabled.modules");
            }
        }
        return null;
    }

    /**
     * Resolves the context's location and appends ".cydevia/reqif"; for example a project at
     * "Proj" gives "Proj/.cydevia/reqif".
     */
    public String getBaseLocation(@NotNull IContextId contextId) {
        // The context service is looked up on each call, and the context's location goes through
        // ObjectUtils.notNull before the ReqIF folder is appended.
        IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        return ObjectUtils.notNull(contextService.getContextforId(contextId).getLocation()).append(".cydevia/reqif").getLocationPath();
    }
    
    @Override
    public boolean canUsePlans() {
        // Read access to plans is a separate feature from PlansModify, which canModifyPlans
        // checks.
        return LicenseSecurityManager.getLicenseManager().isFeatureAvailableForCurrentUser(FeatureEnum.PlansReadAccess);
    }

    @Override
    public boolean canUseRif11a() {
        // Reads a JVM system property whose default is "true", so the feature is on unless the
        // property is set. Boolean.parseBoolean accepts only "true" in any letter case, so a value
        // such as "yes" or "1" gives false.
        return Boolean.parseBoolean(System.getProperty("com.cydevia.reqif.rif11aEnabled", Boolean.TRUE.toString()));
    }

    @Override
    public boolean canUseVariantManagement() {
        LicenseSecurityManager licenseManager = LicenseSecurityManager.getLicenseManager();
        // The system user is allowed before any license check. Anyone else needs the Variants
        // add-on license from the security service and a current user license of ALM, REQUIREMENTS
        // or QA. Example: add-on present but another license type gives false. The license type is
        // compared only when the add-on is present.
        if (licenseManager.isSystemUser()) {
            // allow system user
            return true;
        }
        UserLicenseEnum currentLicense = licenseManager.getCurrentUserLicense();
        if (securityService.hasAddonLicense("Variants") &&
                (currentLicense.equals(UserLicenseEnum.ALM)||
                        currentLicense.equals(UserLicenseEnum.REQUIREMENTS) ||
                        currentLicense.equals(UserLicenseEnum.QA))) {
            return true;
        }
        return false;
    }

    
}
