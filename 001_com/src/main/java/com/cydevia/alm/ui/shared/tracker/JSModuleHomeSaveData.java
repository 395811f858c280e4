/*
 * Carries one document save to the server: either the whole edited HTML or the added, modified and
 * removed parts, together with the work items and headings keyed by id, comments, attachments,
 * layouts and the conflict details of an earlier attempt. A non-null html requests a full save,
 * and earlier conflict details can also demand one. On the server, resolveChangedObjects hands in
 * a ResolvedObjectsHolder that getWorkItem consults before falling back to the module.
 * startTimeMeasure must run before logTime, which appends timing lines to log.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.dle.persist.ResolvedObjectsHolder;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.js.editors.richtext.sidebar.UnreferencedItemDescriptor;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.IScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSModuleHomeSaveData implements IsSerializable, Serializable {
    
    public enum SaveType {
        /** Conflicts quit with error. */
        NORMAL,
        /** Conflicts are overwritten. */
        OVERWRITE_WI_CHANGES,
        /** Conflicts are overwritten. */
        OVERWRITE_ALL_CHANGES,
    }
    
    public IScope scope;
    public String html;
    public String loadedFromRevision;
    public ConflictDetails previousConflictDetails;
    public String query;
    public LinkedHashSet<String> partIds;
    public LinkedHashMap<String, String> addedParts;
    public LinkedHashMap<String, String> modifiedParts;
    public LinkedHashSet<String> removedPartIds;
    public String fullSaveReason;
    public LinkedHashMap<JSObjectId, String> wiElementIDs;
    /**
     * Here even the deleted WIs have to be present (with isDeleted=true). The save logic will then delete them.
     */
    public LinkedHashMap<JSObjectId, JSWorkItem> workItems;
    public LinkedHashMap<JSObjectId, JSWorkItem> headings;
    /**
     * Set of ids of the existing WIs (headings and work items) in the document that should be deleted from Cydevia.
     */
    public LinkedHashSet<JSObjectId> deleteWIIds;
    public ArrayList<JSComment> comments;
    public ArrayList<JSAttachment> attachments;
    public ArrayList<JSModuleRenderingLayout> layouts;
    public ArrayList<UnreferencedItemDescriptor> unreferencedWIs;
    public LinkedHashMap<String, String> commentedOnlyParts;
    public LinkedHashMap<JSObjectId, String> commentedOnlyWorkItems;
    public boolean saveOnlyComments;
    /**
     * <code>null</code> means autosuspect inactive, <code>true</code> suspect with edit, <code>false</code> suspect without edit.
     */
    public String autoSuspect;
    public boolean isOutlineNumber;
    public String outlinePrefix;
    public String log;
    
    /**
     * Transient, so it is null after deserialization, and logTime needs startTimeMeasure to be
     * called first.
     */
    public transient Duration start;
    public String language;
    public JSModuleRenderingLayout headingLayout;
    
    /**
     * Set only by resolveChangedObjects. Being transient, it never travels with the object.
     */
    private transient ResolvedObjectsHolder resolvedObjectsHolder;
    
    /**
     * Reports whether ids present in both collections appear in a different relative order; ids
     * that were only added or only removed are ignored. For example, before [a,b,c] and after
     * [c,a,d] reduce to [a,c] and [c,a], giving true, while after [a,d,c] reduces to [a,c] on both
     * sides, giving false. contains is called once per element, so list inputs cost quadratic
     * time.
     */
    public static boolean checkExistingPartsReordered(final Collection<String> partIdsBefore, final Collection<String> partIdsAfter) {
        final ArrayList<String> before = new ArrayList<>(partIdsBefore.size());
        for (final String id : partIdsBefore) {
            if (partIdsAfter.contains(id)) {
                before.add(id);
            }
        }
        final ArrayList<String> after = new ArrayList<>(partIdsAfter.size());
        for (final String id : partIdsAfter) {
            if (partIdsBefore.contains(id)) {
                after.add(id);
            }
        }
        // ArrayList equality compares element by element in order, which is what turns a changed
        // order into true.
        return !new ArrayList<>(before).equals(new ArrayList<>(after));
    }
    
    /**
     * Appends "msg: elapsed" and a newline to log, then restarts the timer so that each entry
     * measures the time since the previous call or since startTimeMeasure. For example,
     * logTime("parse") 120 ms after the start appends "parse: 120". A null start throws
     * NullPointerException.
     */
    public void logTime(final String msg) {
        if (log == null) {
            log = "";
        }
        log = log + msg + ": " + start.elapsedMillis() + "\n";
        start = new Duration();
    }
    
    public void startTimeMeasure() {
        start = new Duration();
    }
    
    /**
     * Puts every collection into a new instance of the same kind, so adding or removing entries in
     * the copy leaves the original untouched. The elements themselves, scope,
     * previousConflictDetails and start are shared, and only headingLayout is deep-copied through
     * myClone. resolvedObjectsHolder is not carried over, so getWorkItem on the clone goes to the
     * module until resolveChangedObjects is called again.
     */
    public JSModuleHomeSaveData defensiveClone() {
        JSModuleHomeSaveData newdata = new JSModuleHomeSaveData();
        newdata.addedParts = addedParts != null ? new LinkedHashMap<>(addedParts) : null;
        newdata.attachments = attachments != null ? new ArrayList<>(attachments) : null;
        newdata.autoSuspect = autoSuspect;
        newdata.comments = comments != null ? new ArrayList<>(comments) : null;
        newdata.deleteWIIds = deleteWIIds != null ? new LinkedHashSet<>(deleteWIIds) : null;
        newdata.fullSaveReason = fullSaveReason;
        newdata.headings =  headings != null ? new LinkedHashMap<>(headings) : null;
        newdata.html = html;
        newdata.isOutlineNumber = isOutlineNumber;
        newdata.layouts = layouts != null ? new ArrayList<>(layouts) : null;
        newdata.loadedFromRevision = loadedFromRevision;
        newdata.log = log;
        newdata.modifiedParts = modifiedParts != null ? new LinkedHashMap<>(modifiedParts) : null;
        newdata.outlinePrefix = outlinePrefix;
        newdata.partIds = partIds != null ? new LinkedHashSet<>(partIds) : null;
        newdata.query = query;
        newdata.removedPartIds = removedPartIds != null ? new LinkedHashSet<>(removedPartIds) : null;
        newdata.previousConflictDetails = previousConflictDetails;
        newdata.scope = scope;
        newdata.start = start;
        newdata.unreferencedWIs =  unreferencedWIs != null ? new ArrayList<>(unreferencedWIs) : null;
        newdata.wiElementIDs = wiElementIDs != null ? new LinkedHashMap<>(wiElementIDs) : null;
        newdata.workItems = workItems != null ? new LinkedHashMap<>(workItems) : null;
        newdata.commentedOnlyParts = commentedOnlyParts != null ? new LinkedHashMap<>(commentedOnlyParts) : null;
        newdata.commentedOnlyWorkItems = commentedOnlyWorkItems != null ? new LinkedHashMap<>(commentedOnlyWorkItems) : null;
        newdata.saveOnlyComments = saveOnlyComments;
        newdata.language = language;
        newdata.headingLayout = headingLayout != null ? headingLayout.myClone() : null;
        return newdata;
    }
    
    /**
     * Any non-null html, even an empty string, counts as a full save.
     */
    public boolean isFullSaveRequested() {
        if (html != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Defers to the earlier conflict details and returns false when there are none.
     */
    public boolean mustUseFullSave() {
        if (previousConflictDetails != null && previousConflictDetails.mustUseFullSave()) {
            return true;
        }
        return false;
    }
    
    /**
     * Keeps the holder for getWorkItem and passes every work item id, then every heading id, to
     * holder.resolve. Both workItems and headings must be non-null here, or this throws
     * NullPointerException.
     */
    public void resolveChangedObjects(@NotNull ResolvedObjectsHolder holder) {
        resolvedObjectsHolder = holder;
        resolveWorkItems(workItems.keySet());
        resolveWorkItems(headings.keySet());
    }
    
    private void resolveWorkItems(@NotNull final Set<JSObjectId> ids) {
        for (final JSObjectId id : ids) {
            resolvedObjectsHolder.resolve(id.toReference());
        }
    }

    /**
     * Server-only. Prefers the object from the holder, unwrapped through getOldApi. If no holder
     * is set or the holder has nothing for the id, it asks the module by project id and id.
     */
    @GwtIncompatible
    public IWorkItem getWorkItem(@NotNull JSObjectId id, @NotNull IModule module) {
        if (resolvedObjectsHolder != null) {
            // The cast expects the holder to return a WorkItem for a work item reference.
            WorkItem wi = (WorkItem) resolvedObjectsHolder.getObject(id.toReference());
            if (wi != null) {
                return wi.getOldApi();
            }
        } 
        return module.getWorkItem(id.getProjectId(), id.getId());
    }
    
}
