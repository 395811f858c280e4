/*
 * Keeps, for each work item URI, the approval data loaded from the server next to the unsaved
 * approval and comment changes, and answers the panel's questions by merging the two. addData and
 * forgetOriginalData maintain the loaded side. Edits such as setCurrentUserApproval,
 * resetApprovals and addComment are recorded as per-user ApprovalPayload objects in
 * approvalsChanges, and checkModified drops payloads that no longer report a modification. Readers
 * such as getCurrentApproval, getCurrentApprovals and getCurrentStatistics look at the changes
 * first, then fall back to the loaded data, then to NONE. getDataForSave turns the pending changes
 * into JSWorkItem values carrying the current user's old and new approval.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData.Approval;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData.ApprovalPermissions;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsData.ApprovalPermissions.ApprovalPermission;
import com.cydevia.alm.tracker.web.internal.shared.JSApproval;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the data about all items to be processed in approval panel. Stores the originally loaded data and changes.
 * The object is not changed asynchronously.
 */
public class ApprovalsDetails {
    /**
     * key is URI
     */
    private Map<String, ApprovalsData> originalData = new HashMap<String, ApprovalsData>();
    /**
     * Unsaved edits keyed by URI, each holding payloads keyed by user id; checkModified removes a
     * URI once none of its payloads reports a modification, so a non-empty map makes hasChanges
     * true.
     */
    private Map<String, ApprovalsPayload> approvalsChanges = new HashMap<String, ApprovalsPayload>();
    private String currentUserId;
    private String currentUserName;
    private SidebarPanelContext panelContext;
    private ApprovalsModel approvalsModel;

    /**
     * Leaves currentUserId, panelContext and approvalsModel null, so methods that read them, such
     * as addData, getCurrentApproval and hasChanges, need the other constructor.
     */
    @Deprecated
    public ApprovalsDetails() {
    }

    public ApprovalsDetails(@NotNull String currentUserId_, @NotNull String userName, SidebarPanelContext panelContext,
            @NotNull ApprovalsModel approvalsModel) {
        this.currentUserId = currentUserId_;
        this.currentUserName = userName;
        this.panelContext = panelContext;
        this.approvalsModel = approvalsModel;
    }

    /**
     * Adds the given data; unless complete, only those that are not already present. <br>
     * In case of document, checks parts if they read-only. Sets appropriate permissions to read-only.
     * 
     * @param complete if the data is now complete or partial (fill only missing)
     */
    public void addData(Map<String, ApprovalsData> newData, boolean complete) {
        // Copies the map so the caller's map is left untouched, then drops URIs already loaded;
        // e.g. newData {A, B} with A already loaded adds only B, while a complete call replaces A
        // too.
        if (!complete) {
            newData = new HashMap<String, ApprovalsData>(newData);
            newData.keySet().removeAll(originalData.keySet());
        }
        // Outside a document nothing is forced read-only; inside one, the URIs from
        // getExternalUris(false) lose approve and comment permission below.
        Set<String> readOnlyUris = Collections.emptySet();
        if (panelContext.isDocument()) {
            readOnlyUris = panelContext.asDocument().getExternalUris(false);
        }
        for (Map.Entry<String, ApprovalsData> entry : newData.entrySet()) {
            String uri = entry.getKey();
            ApprovalsData data = entry.getValue();

            if (readOnlyUris.contains(uri)) {
                data.getPermissions().unsetPermission(ApprovalPermission.APPROVE);
                data.getPermissions().unsetPermission(ApprovalPermission.COMMENT);
            }

            // if some permission is not present originally, so it must not be granted again in data to overwrite it
            ApprovalsData origData = originalData.get(uri);
            // origData can only be non-null on a complete call, because a partial call has already
            // removed loaded URIs; a reload can then narrow approve and comment permission but
            // never grant one the earlier data lacked.
            if (origData != null && !origData.getPermissions().canApprove()) {
                data.getPermissions().unsetPermission(ApprovalPermission.APPROVE);
            }
            if (origData != null && !origData.getPermissions().canComment()) {
                data.getPermissions().unsetPermission(ApprovalPermission.COMMENT);
            }
        }
        // Entries with an existing key replace the loaded data, including its permissions and
        // statistics.
        originalData.putAll(newData);
    }

    /**
     * Only loaded data is dropped; pending changes for the same URIs stay in approvalsChanges.
     */
    public void forgetOriginalData(Set<String> unloadedUris) {
        originalData.keySet().removeAll(unloadedUris);
    }

    /**
     * @param requireFull - returns data only if it is complete, null otherwise
     */
    public ApprovalsData getData(String uri, boolean requireFull) {
        // With requireFull, partially loaded data counts as absent, so callers such as
        // getCurrentApprovals see an empty result instead of an incomplete one.
        ApprovalsData result = originalData.get(uri);
        if (requireFull && result != null && !result.isFullyLoaded()) {
            result = null;
        }
        return result;
    }

    /**
     * The stored permissions object is returned itself, so changes to it affect the loaded data;
     * an unknown URI yields a new ApprovalPermissions.
     */
    public ApprovalPermissions getPermissions(String uri) {
        ApprovalsData data = getData(uri, false);
        if (data != null) {
            return data.getPermissions();
        } else {
            return new ApprovalPermissions();
        }
    }

    /**
     * A permission is granted for a group only if every URI has loaded data granting it; e.g. A
     * allowing approve and comment and B allowing only approve gives APPROVE true, COMMENT false.
     */
    public ApprovalPermissions getGroupPermissions(Set<String> uris) {
        if (uris == null || uris.isEmpty()) {
            return new ApprovalPermissions();
        }

        if (uris.size() == 1) {
            ApprovalsData data = getData(uris.iterator().next(), false);
            if (data != null) {
                // Cloned so the caller can change the result without altering the stored
                // permissions of this item.
                return data.getPermissions().myClone();
            } else {
                return new ApprovalPermissions();
            }
        }
        
        boolean approve = true;
        boolean comment = true;
        boolean reset = true;
        for (String uri : uris) {
            ApprovalsData data = getData(uri, false);
            if (data == null) {
                // One URI without loaded data denies all three permissions for the whole group.
                approve = comment = reset = false;
                continue;
            }

            ApprovalPermissions permissions = data.getPermissions();
            if (!permissions.canApprove()) {
                approve = false;
            }
            if (!permissions.canComment()) {
                comment = false;
            }
            if (!permissions.canReset()) {
                reset = false;
            }
        }
        ApprovalPermissions result = new ApprovalPermissions()
                .setPermission(ApprovalPermission.APPROVE, approve)
                .setPermission(ApprovalPermission.COMMENT, comment)
                .setPermission(ApprovalPermission.RESET, reset);
        return result;
    }
    
    @NotNull
    public List<String> getUserNames(Collection<String> uris, ApprovalStatus status) {
        List<String> result = new ArrayList<String>();
        for (String uri : uris) {
            Map<String, Approval> approvals = getCurrentApprovals(uri);
            for (Approval approval : approvals.values()) {
                if (approval.getStatus() == status) {
                    result.add(approval.getUserLabel());
                }
            }
        }
        JSSharedUtil.sort(result);
        // The LinkedHashSet removes duplicates but keeps the sorted order; e.g. ["Bo", "Al", "Bo"]
        // sorts to ["Al", "Bo", "Bo"] and ends as ["Al", "Bo"].
        result = new ArrayList(new LinkedHashSet(result));
        return result;
    }

    public void resetApprovals(Collection<String> uris, ApprovalStatus status) {
        // store waiting state for all users with specified status
        for (String uri : uris) {
            // The existing payload set is reused so earlier edits of other users on this URI are
            // kept.
            ApprovalsPayload payloads = approvalsChanges.containsKey(uri) ? approvalsChanges.get(uri) : new ApprovalsPayload();
            Map<String, Approval> approvals = getCurrentApprovals(uri);
            for (Map.Entry<String, Approval> entry : approvals.entrySet()) {
                String userId = entry.getKey();
                Approval approval = entry.getValue();
                if (status.equals(approval.getStatus())) {
                    ApprovalPayload payload = payloads.getPayload(userId);
                    if (payload == null) {
                        // A new payload is seeded with the user's loaded status so it can later
                        // tell whether WAITING is an actual modification.
                        payload = payloads.newPayload(userId, getOriginalApproval(uri, userId));
                    }
                    payload.setCurrentStatus(ApprovalStatus.WAITING);
                }
            }
            // The entry is stored even if no user matched; checkModified then removes it again
            // when nothing differs from the loaded state.
            approvalsChanges.put(uri, payloads);
            // optimize, only if necessary
            checkModified(uri);
        }
    }

    /**
     * Counts the current user's current status per URI; every URI is counted, since
     * getCurrentApproval falls back to NONE, e.g. two WAITING and one unknown URI give {WAITING:
     * 2, NONE: 1}.
     */
    public Map<ApprovalStatus, Integer> getCurrentUserStatistics(Collection<String> uris) {
        Map<ApprovalStatus, Integer> result = new HashMap<ApprovalStatus, Integer>();

        for (String uri : uris) {
            ApprovalStatus approval = getCurrentApprovalOfCurrentUser(uri);
            Integer count = result.get(approval);
            if (count == null) {
                count = 0;
            }
            result.put(approval, ++count);
        }

        return result;
    }

    public AllUserStatistics getAllUserStatistics(Collection<String> uris) {
        AllUserStatistics result = new AllUserStatistics();

        for (String uri : uris) {
            ApprovalsStatistics statistics = getCurrentStatistics(uri);
            result.addWorkItemStatistics(statistics);
        }

        return result;
    }

    /**
     * Returns the live map, so changes made by the caller alter the pending changes of this
     * object.
     */
    public Map<String, ApprovalsPayload> getUserApprovalChanges() {
        return approvalsChanges;
    }

    /**
     * The payload is created on demand; if the new status leaves it without any modification,
     * checkModified removes it again.
     */
    public void setCurrentUserApproval(String uri, ApprovalStatus approvalStatus) {
        ApprovalPayload payload = getCurrentUserPayloadForChange(uri);
        payload.setCurrentStatus(approvalStatus);
        // optimize, only if necessary
        checkModified(uri);
    }
    
    /**
     * Has no effect for URIs without loaded data, and the narrowing lasts until addData replaces
     * the entry.
     */
    public void setReadOnly(String uri) {
        ApprovalsData data = getData(uri, false);
        if (data != null) {
            data.getPermissions().unsetPermission(ApprovalPermission.APPROVE);
            data.getPermissions().unsetPermission(ApprovalPermission.COMMENT);
        }
    }

    public ApprovalStatus getCurrentApprovalOfCurrentUser(String uri) {
        return getCurrentApproval(uri, currentUserId);
    }

    /**
     * Resolves in order: the pending payload's status, then the loaded status (the current user's
     * own field or the per-user entry), then NONE, so the result is never null.
     */
    public ApprovalStatus getCurrentApproval(String uri, String userId) {
        ApprovalStatus result = null;
        if (approvalsChanges.containsKey(uri)) {
            ApprovalPayload payload = approvalsChanges.get(uri).getPayload(userId);
            if (payload != null) {
                result = payload.getStatus();
            }
        }
        if (result == null) {
            if (currentUserId.equals(userId)) {
                result = getOriginalApprovalOfCurrentUser(uri);
            } else {
                result = getOriginalApproval(uri, userId);
            }
        }
        return result != null ? result : ApprovalStatus.NONE;
    }

    /**
     * Builds a copy of the loaded per-user approvals overlaid with every user that has a payload;
     * the current user's label is currentUserName, other labels are taken from the loaded entry.
     */
    public Map<String, Approval> getCurrentApprovals(String uri) {
        ApprovalsData data = getData(uri, true);
        if (data == null) {
            return Collections.emptyMap();
        }
        Map<String, Approval> result = new HashMap<String, Approval>(data.getApprovalsByUser());

        ApprovalsPayload payload = approvalsChanges.get(uri);
        if (payload != null) {
            for (String userId : payload.getPayloads().keySet()) {
                ApprovalStatus approvalStatus = getCurrentApproval(uri, userId);
                String userLabel = currentUserName;
                if (!currentUserId.equals(userId)) {
                    userLabel = result.get(userId).getUserLabel();
                }
                Approval modifiedApproval = new Approval(userId, userLabel, approvalStatus);
                result.put(userId, modifiedApproval);
            }
        }

        return result;
    }

    /**
     * Returns the stored statistics object itself, not a copy.
     */
    public ApprovalsStatistics getOriginalStatistics(String uri) {
        ApprovalsData data = getData(uri, false);
        ApprovalsStatistics result = data != null ? data.getStatistics() : new ApprovalsStatistics();
        return result;
    }

    public ApprovalsStatistics getCurrentStatistics(String uri) {
        ApprovalsData data = getData(uri, false);
        ApprovalsStatistics result = data != null ? data.getStatistics() : new ApprovalsStatistics();

        ApprovalsPayload payload = approvalsChanges.get(uri);
        if (payload != null) {
            // clone it to store temporary changes
            result = result.getClone();
            for (Map.Entry<String, ApprovalPayload> entry : payload.getPayloads().entrySet()) {
                String userId = entry.getKey();
                ApprovalPayload changedApproval = entry.getValue();

                ApprovalStatus newStatus = changedApproval.getStatus();
                ApprovalStatus oldStatus = getOriginalApproval(uri, userId);

                result.remove(oldStatus);
                result.add(newStatus);
            }
        }

        return result;
    }

    public ApprovalStatus getOriginalApprovalOfCurrentUser(String uri) {
        ApprovalsData data = getData(uri, false);
        ApprovalStatus result = data != null ? data.getStatus() : ApprovalStatus.NONE;
        return result;
    }

    public ApprovalStatus getOriginalApproval(String uri, String userId) {
        ApprovalsData data = getData(uri, false);
        ApprovalStatus result = data != null ? data.getStatus(userId) : ApprovalStatus.NONE;
        return result;
    }

    public boolean hasChanges() {
        // A multi-comment model on approvalsModel counts as a change even when no payload is
        // pending.
        if ((approvalsChanges != null && !approvalsChanges.isEmpty()) || approvalsModel.getMultiCommentModel() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the current user's payloads are checked, so statuses other users were reset to by
     * resetApprovals, and any change to WAITING, never make this true.
     */
    public boolean isSecuredApprovalsRequired() {
        if (hasChanges()) {
            for (ApprovalsPayload approvalsPayload : approvalsChanges.values()) {
                // no change (e.g. for comment) or not status change 
                ApprovalPayload payload = approvalsPayload.getPayload(currentUserId);
                if (payload != null && payload.isStatusModified()) {
                    // some approval is changed to a status other than Waiting
                    if (payload.getStatus() != ApprovalStatus.WAITING) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public void revertStatusChanges(Collection<String> uris) {
        if (uris == null) {
            return;
        }
        for (String uri : uris) {
            ApprovalsPayload payloads = approvalsChanges.get(uri);
            if (payloads == null) {
                continue;
            }
            for (Map.Entry<String, ApprovalPayload> entry : payloads.getPayloads().entrySet()) {
                String userId = entry.getKey();
                ApprovalPayload payload = entry.getValue();
                if (payload != null && payload.isStatusModified()) {
                    // replace with original state
                    ApprovalStatus originalStatus = getOriginalApproval(uri, userId);
                    // The baseline is refreshed as well, so the payload compares against the
                    // currently loaded status; comment edits in the payload are kept.
                    payload.setOriginalStatus(originalStatus);
                    payload.setCurrentStatus(originalStatus);
                }
            }
            // optimize, only if necessary
            checkModified(uri);
        }
    }

    /**
     * True as soon as any payload for the given URIs reports a status modification; comment-only
     * payloads do not count.
     */
    public boolean hasStatusChanges(Collection<String> uris) {
        if (uris == null) {
            return false;
        }
        for (String uri : uris) {
            ApprovalsPayload payloads = approvalsChanges.get(uri);
            if (payloads == null) {
                continue;
            }
            for (ApprovalPayload payload : payloads.getPayloads().values()) {
                if (payload != null && payload.isStatusModified()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void clearUnsavedChanges() {
        // The multi-comment model is not cleared here, so hasChanges can still be true afterwards;
        // listeners are notified through the model.
        approvalsChanges.clear();
        approvalsModel.fireChanged();
    }

    public String getUserId() {
        return currentUserId;
    }

    /**
     * Removes all data for the URI if exists.
     */
    public void remove(String uri) {
        // Drops both loaded data and pending changes, unlike forgetOriginalData, which keeps the
        // changes.
        originalData.remove(uri);
        approvalsChanges.remove(uri);
    }

    public List<String> getItemsForApproval() {
        // A copy of the URIs with pending changes; the order follows the HashMap and is
        // unspecified.
        List<String> result = new LinkedList<String>();
        for (String uri : approvalsChanges.keySet()) {
            result.add(uri);
        }
        return result;
    }

    public void fillDataForSave(JSModuleHomeSaveData result) {
        // Only the side effect on result is used; the list of newly created work items is
        // discarded.
        getDataForSave(result);
    }

    /**
     * Returns a list of {@link JSWorkItem}s with approvals information being set and changes information provided.<br>
     * <br>
     * Also set the new work items to {@code JSModuleHomeSaveData}, if any.
     */
    public List<JSWorkItem> getDataForSave(JSModuleHomeSaveData result) {
        List<JSWorkItem> wis = new ArrayList<JSWorkItem>();
        for (Map.Entry<String, ApprovalsPayload> e : approvalsChanges.entrySet()) {
            String uri = e.getKey();
            JSObjectId id = JSWorkItem.getObjectIDFromSubterraURI(uri);
            // A work item already present in result under the same object id is reused; only newly
            // created ones go into the returned list and, when result is given, into
            // result.workItems.
            JSWorkItem wi = result == null ? null : result.workItems.get(id);
            if (wi == null) {
                wi = new JSWorkItem(uri, null);
                wis.add(wi);
                if (result != null) {
                    result.workItems.put(id, wi);
                }
            }

            // Each URI with pending changes is expected to have loaded data, since its status is
            // read without a null check.
            ApprovalStatus oldApproval = originalData.get(uri).getStatus();
            ApprovalStatus newApproval = null;
            // Only the current user's payload is sent; payloads of other users, such as those made
            // by resetApprovals, are not included here.
            ApprovalPayload payload = e.getValue().getPayload(currentUserId);
            if (payload != null) {
                newApproval = payload.getStatus();
                // A payload without a real status, null or NONE, keeps the loaded status, so a
                // comment-only change is sent with old and new state equal.
                if (newApproval == null || newApproval == ApprovalStatus.NONE) {
                    newApproval = oldApproval;
                }
            } else {
                newApproval = oldApproval;
            }
            JSApproval app = new JSApproval(new JSEnumOption(oldApproval.getStatusId(), null, null), new JSUser(
                    JSUIObject.getUserSubteraURI(currentUserId), null));
            app.state = new JSEnumOption(newApproval.getStatusId(), null, null);
            app.setAdded(true);
            // Replaces the work item's approvals value with a one-element list holding this added
            // approval.
            wi.setValue("approvals", new ArrayList<JSApproval>(Arrays.asList(app)));
        }
        return wis;
    }

    public void addComment(Set<String> uris, ApprovalCommentModel root) {
        for (String uri : uris) {
            // No checkModified is needed here, since adding a comment leaves a modified payload.
            getCurrentUserPayloadForChange(uri).addComment(root);
        }
    }
    
    public void removeComment(String uri, ApprovalCommentModel root) {
        getCurrentUserPayloadForChange(uri).removeComment(root);
        // optimize, only if necessary
        checkModified(uri);        
    }

    @NotNull
    private ApprovalPayload getCurrentUserPayloadForChange(String uri) {
        ApprovalsPayload payloads = approvalsChanges.get(uri);
        if (payloads == null) {
            payloads = new ApprovalsPayload();
            approvalsChanges.put(uri, payloads);
        }
        ApprovalPayload payload = payloads.getPayload(currentUserId);
        if (payload == null) {
            payload = payloads.newPayload(currentUserId, getOriginalApprovalOfCurrentUser(uri));
        }
        return payload;
    }

    /**
     * Optimization, remove whole payload item for work item if no actual change was made.
     */
    void checkModified(String uri) {
        ApprovalsPayload approvalsPayload = approvalsChanges.get(uri);
        if (approvalsPayload != null) {
            Map<String, ApprovalPayload> payloads = approvalsPayload.getPayloads();
            Iterator<Map.Entry<String, ApprovalPayload>> iterator = payloads.entrySet().iterator();
            while (iterator.hasNext()) {
                ApprovalPayload payload = iterator.next().getValue();
                if (!payload.isModified()) {
                    iterator.remove();
                }
            }

            if (payloads.isEmpty()) {
                approvalsChanges.remove(uri);
            }
        }
    }

    /**
     * Needs fully loaded data for a non-null URI, as getData returns null otherwise; a null URI
     * yields null.
     */
    public List<ApprovalCommentModel> getRootCommentsForWorkItem(String uri) {
        if (uri != null) {
            return getData(uri, true).getCommentRoots();
        }
        return null;
    }

    /**
     * Every loaded URI gets an empty payload set, then pending changes overwrite those entries and
     * add URIs that exist only in the changes.
     */
    public Map<String, ApprovalsPayload> getActualApprovalsMap() {
        Map<String, ApprovalsPayload> result = new HashMap<String, ApprovalsPayload>();
        for (String uri : originalData.keySet()) {
            ApprovalsPayload approvalsPayload = new ApprovalsPayload();
            result.put(uri, approvalsPayload);
        }
        result.putAll(approvalsChanges);
        return result;
    }
    
    /**
     * Checks three sources in turn: unresolved comments in the loaded data, modified root comments
     * of the current user that are not resolved, and the multi-comment model's URIs; the loaded
     * data for the URI must exist.
     */
    public boolean hasUnresolvedComments(String uri) {
        ApprovalsData originalData = getData(uri, false);
        if (originalData.hasUnresolvedComments()) {
            return true;
        }
        
        ApprovalsPayload approvalsPayload = approvalsChanges.get(uri);
        if (approvalsPayload != null && approvalsPayload.getPayload(currentUserId) != null) {
            List<ApprovalCommentModel> modifiedComments = approvalsPayload.getPayload(currentUserId).getModifiedComments();
            if (!modifiedComments.isEmpty()) {
                for (ApprovalCommentModel modifiedComment : modifiedComments) {
                    if (modifiedComment.isRootComment() && !modifiedComment.isResolved()) {
                        return true;
                    }
                }
            }
        }
        if (approvalsModel.getMultiCommentModel() != null && approvalsModel.getMultiCommentModel().getUris().contains(uri)) {
            return true;
        }
        return false;
    }
    
    public void addResolutionChangedComment(String uri, ApprovalCommentModel approvalCommentModel) {
        // Works like addComment for a single URI and likewise skips checkModified.
        getCurrentUserPayloadForChange(uri).addComment(approvalCommentModel);
    }
}
