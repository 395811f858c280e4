package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.Nullable;

/**
 * Most rules come as a boolean can* query and a void check* method. A check* method has no return
 * value, so it can only refuse by throwing.
 */
public interface ITrackerPolicy {

    boolean canSeeVotes (IWorkItem workItem);

    boolean canVote (IWorkItem workItem);

    boolean canUnvote (IWorkItem workItem);

    /**
     * The add/remove forms take a target user in addition to the work item; canVote and canUnvote
     * take only the work item.
     */
    boolean canAddVote (IWorkItem workItem, ITrackerUser user);

    boolean canRemoveVote (IWorkItem workItem, ITrackerUser user);

    boolean canApproveDisapproveOthers (IWorkItem workItem);
    /**
     * Takes a context rather than a work item, unlike the other approval rules next to it.
     */
    boolean canResetApprovals (IContextId context);

    void checkCanApproveDisapproveOthers (IWorkItem workItem);
    void checkCanApproveDisapprove (IWorkItem workItem);
    void checkCanApproveDisapprove (IWorkItem workItem, IApprovalStruct approval, IEnumOption oldOtion);
    void checkCanSeeVotes (IWorkItem workItem);

    void checkCanVote (IWorkItem workItem);

    void checkCanUnvote (IWorkItem workItem);

    void checkCanAddVote (IWorkItem workItem, ITrackerUser user);

    void checkCanRemoveVote (IWorkItem workItem, ITrackerUser user);

    boolean canSeeWatches (IWorkItem workItem);

    boolean canWatch (IWorkItem workItem);

    boolean canAddWatch(IWorkItem workItem, ITrackerUser user);

    boolean canRemoveWatch ( IWorkItem workItem, ITrackerUser user);

    void checkCanSeeWatches (IWorkItem workItem);

    void checkCanWatch (IWorkItem workItem);

    void checkCanUnwatch (IWorkItem workItem);

    void checkCanAddWatch (IWorkItem workItem, ITrackerUser user);

    void checkCanRemoveWatch (IWorkItem workItem, ITrackerUser user);

    /**
     * Context-scoped permissions like this one take a project or global context. The canUse* flags
     * that follow take no context argument.
     */
    boolean canCreateWorkReport (IContextId context);

    boolean canUseCalendarEditor ();

    boolean canUseCalendarFromSVN ();
    boolean canUseCalendarFromSVN (String name);

    boolean canUseTimeMatrix ();

    boolean canUseWFDesigner ();

    boolean canUsePDI ();

    boolean canUseFormConfiguration ();

    boolean canUseTrMatrix ();

    boolean canUseMultiEdit ();

    boolean canUseTreeMultiEdit ();

    boolean canUseWorkReport ();

    boolean canUseTreeTable ();

    boolean canUseTreeTableExport ();

    boolean canUseLiveDocs ();

    boolean canUseModules ();

    boolean canReadDocuments ();

    boolean canUseLiveDocsImport ();

    boolean canUseMSProjectImpExp ();

    boolean canUseExport ();

    boolean canUseImport ();

    boolean canUseWordExcelExport ();

    boolean canUseExportToLivedocs ();

    boolean canUseExcelTraceabilityReportExport ();

    boolean canUseBaselines ();

    boolean canUseLiveDocsButtons ();

    boolean canUseWFFromSVN ();

    boolean canUseWiki ();

    boolean canUseBuilds ();

    /**
     * Spelt differently from canUsePercentualAssignment(String) below, so the two are separate
     * methods, not overloads. Renaming either one breaks implementers and callers.
     */
    boolean canUsePercentualAssignement ();

    boolean canUseExcelRoundTrip ();

    boolean canUseExcelImport ();
    
    /**
     * This query and checkCanUseExcelImportOfTestSteps state one rule two ways; change both
     * together so they agree.
     */
    boolean canUseExcelImportOfTestSteps ();

    void checkCanUseExcelImportOfTestSteps ();

    /**
     *
     * @param type - the field id, the import metadata id or null
     */
    boolean canUsePercentualAssignment (String type);

    boolean canUseProjectTemplates ();

    boolean canUseUnrestrictedWiki ();

    boolean canUseXmlExport ();

    boolean canUseAccessManagement ();

    boolean canImportModule (IContextId project);

    boolean canCreateDocument (IContextId project);

    /**
     * Modifying ordering, adding children, resolving comments etc. in LiveDocs.
     */
    boolean canModifyWorkitems ();

    /**
     * Modifying structure, form, text, etc. in LiveDocs.
     */
    boolean canModifyPlans ();

    boolean canCreateWorkItems (IContextId project);

    /**
     * Java names are case-sensitive, so this method and canModifyWorkitems() above are two
     * separate methods with separate meanings.
     */
    boolean canModifyWorkItems (IContextId project);

    /**
     * @deprecated call {@code module.isResolveCommentsEnabled()} instead of this method
     */
    @Deprecated
    boolean canResolveComments (IWorkItem workitem);

    /**
     * @deprecated call {@code module.isResolveCommentsEnabled()} instead of this method
     */
    @Deprecated
    boolean canResolveComments (IModule module);

    boolean canBranchDocuments ();

    /**
     * Can add your review comments to other user's work items in the document.
     */
    boolean canCommentDocuments(IContextId project);

    boolean canUseDiagramming();
    boolean canUseRichPages();
    boolean canModifyRichPages();
    boolean canModifyRichPageWidgets();

    boolean canUsePlans();

    /**
     * Return a non-null string if ReqIF roundtrip is not available in the given project.
     * @param project project, or null for global usage
     */
    @Nullable String getCannotUseReqIfReason (@Nullable IContextId project);

    /**
     * Return a non-null string if ReqIF roundtrip is not available. Write-only parameter gives more info IF AND ONLY IF
     * the roundtrip is not available.
     * @param project project, or null for global usage
     * @param isWrite more info if the roundtrip is not available
     */
    @Nullable String getCannotUseReqIfReason (@Nullable IContextId project, boolean isWrite);

    /** @return true to allow Requirements Interchange Format 1.1.a interface */
    boolean canUseRif11a();

    boolean canUseVariantManagement();

    boolean canInsertReferencedWorkItems();
}
