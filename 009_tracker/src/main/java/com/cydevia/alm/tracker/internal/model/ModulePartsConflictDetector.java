/*
 * Decides whether one user's edits to a document's parts conflict with changes others made since
 * the user's base revision. Inputs are the user's resulting part order, the ids they added,
 * modified and removed, and (id, content) pairs for the base revision and the current version.
 * getResult runs check once and caches the answer. check builds ordered maps of both versions,
 * then tests reordering, overlapping edits, insert points of added parts and removed runs in turn,
 * logging the first conflict found.
 */
package com.cydevia.alm.tracker.internal.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ModulePartsConflictDetector {
    private static final Logger logger = Logger.getLogger(ModulePartsConflictDetector.class);
    
    /**
     * Part ids after the current user's edit; the added-parts check walks them in iteration order
     * to find insert points, so that order must be the document order.
     */
    protected Set<String> partIds;
    protected Set<String> addedPartIds;
    protected Set<String> modifiedPartIds; 
    protected Set<String> removedPartIds; 
    protected Collection<String[]> revisionContentParts;
    protected Collection<String[]> contentParts;
    protected String moduleLabel;
    /**
     * Set by check; null until then, and null afterwards when the corresponding part list had a
     * bad or duplicate id.
     */
    protected Map<String, String> revisionContentPartsMap;
    protected Map<String, String> contentPartsMap;
    protected LinkedHashSet<String> partIdsModifiedOrRemovedSinceRevision;
    /**
     * Cached outcome of check; null until getResult first runs.
     */
    protected Boolean result;
    
    
    public ModulePartsConflictDetector(Set<String> partIds, Set<String> addedPartIds, Set<String> modifiedPartIds,
            Set<String> removedPartIds, Collection<String[]> revisionContentParts, Collection<String[]> contentParts, 
            String moduleLabel) {
        this.partIds = partIds;
        this.addedPartIds = addedPartIds;
        this.modifiedPartIds = modifiedPartIds;
        this.removedPartIds = removedPartIds;
        this.revisionContentParts = revisionContentParts;
        this.contentParts = contentParts;
        this.moduleLabel = moduleLabel;
    }
    

    public boolean getResult() {
        if (result == null) {
            result = check();
        }
        return result.booleanValue();
    }

    protected void logConflictReason(String reason) {
        logger.info("Conflict in Document parts of " + moduleLabel + " was detected: " + reason);
    }

    /**
     * The maps must be built before fillPartIdsModifiedOrRemovedSinceRevision, whose set the
     * modified-parts check reads. Unusable id lists count as a conflict.
     */
    protected boolean check() {
        revisionContentPartsMap = parts2Map(revisionContentParts);
        contentPartsMap = parts2Map(contentParts);
        if (revisionContentPartsMap == null || contentPartsMap == null) {
            logConflictReason("there were some parts without ids or with duplicate ids.");
            return true;
        }
        Set<String> currentPartIds = contentPartsMap.keySet(); 
        if (checkExistingPartsReordered(revisionContentPartsMap.keySet(), currentPartIds) || 
                checkExistingPartsReordered(revisionContentPartsMap.keySet(), partIds)) { 
            // TODO is it really necessary to check also the partIds?
            logConflictReason("parts were reordered.");
            return true;
        }
        
        fillPartIdsModifiedOrRemovedSinceRevision();
        
        if (checkConflictInModifiedParts()) {
            return true;
        }
        
        if (addedPartIds.size() > 0 && checkConflictInAddedParts(currentPartIds)){
            return true;
        }
        
        // Runs of removed parts are taken from the base order, since a run is defined by its
        // neighbours there.
        if (removedPartIds.size() > 0 && checkConflictInRemovedParts(new ArrayList<String>(revisionContentPartsMap.keySet()), new ArrayList<String>(currentPartIds))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Only the relative order of ids present on both sides is compared. E.g. [a,b,c] before and
     * [b,x,a] after keep [a,b] and [b,a], which differ, so this returns true.
     */
    protected boolean checkExistingPartsReordered(Collection<String> partIdsBefore, Collection<String> partIdsAfter) {
        Set<String> before = new LinkedHashSet<String>(partIdsBefore);
        Set<String> after = new LinkedHashSet<String>(partIdsAfter);
        
        before.retainAll(after);
        // resize the set - 'after' to ensure equality to 'before'
        after.retainAll(before);
        
        return !(new ArrayList<String>(before)).equals(new ArrayList<String>(after));
    }

    /**
     * Added ids must be new, and each run of them must still have a definite insert point in the
     * current version.
     */
    protected boolean checkConflictInAddedParts(Set<String> currentPartIds) {
        // ids of added parts have to be new ones
        for (String added : addedPartIds) {
            if (currentPartIds.contains(added)) {
                logConflictReason("ids of some added parts already exist in document.");
                return true;
            }
        }

        // different users have to add to different insert points        
        List<String> currentPartsAfterRemoving = new ArrayList<String>(currentPartIds);
        currentPartsAfterRemoving.removeAll(removedPartIds);

        // Walks the user's order remembering the last non-added id. When a run of added ids ends,
        // the ids around it must still be adjacent in the current version after removals. E.g.
        // user order [a,N,b] needs a directly followed by b.
        String idBefore = null;
        boolean insideAddedSequence = false;
        for (String id : partIds) {
            if (insideAddedSequence && !addedPartIds.contains(id)) {
                if (!containsSequence(currentPartsAfterRemoving, list(idBefore, id))) {
                    logConflictReason("it is not possible to find insert point for added part(s) between parts " + idBefore + " and " + id);
                    return true;
                }
                insideAddedSequence = false;
                idBefore = id;
            } else {
                if (addedPartIds.contains(id)) {
                    insideAddedSequence = true;
                } else {
                    idBefore = id;
                }
            }
        }
        // A trailing run needs its preceding id to be last; null stands for the end, and a null
        // idBefore (no earlier kept part) for the start.
        if (insideAddedSequence && !containsSequence(currentPartsAfterRemoving, list(idBefore, null))) {
            logConflictReason("it is not possible to find insert point for added part(s) between parts " + idBefore + " and 'end of document'");
            return true;
        }
        return false;
    }
    
    private List<String> list(String ...values) {
        return Arrays.asList(values);
    }

    /**
     * Groups removed ids into runs of consecutive base ids; each run must still appear
     * contiguously and in order in the current version.
     */
    protected boolean checkConflictInRemovedParts(List<String> originalPartIds, List<String> currentPartIds) {
        List<String> removedSequence = null;
        
        for (String id: originalPartIds) {
            if (removedPartIds.contains(id)) {
                if (removedSequence != null) {
                    removedSequence.add(id);
                } else {
                    removedSequence = new ArrayList<String>();
                    removedSequence.add(id);
                }
            } else {
                if (removedSequence != null) {
                    if (!containsSequence(currentPartIds, removedSequence)) {
                        logConflictReason("there is a conflict in removed parts " + removedSequence);
                        return true;
                    }
                    removedSequence = null;
                }
            }
        }
        if (removedSequence != null && !containsSequence(currentPartIds, removedSequence)) {
            logConflictReason("there is a conflict in removed parts " + removedSequence);
            return true;
        }
        return false;
    }
    
    /**
     * Requires items to be non-empty. Finds the first occurrence of the first item and checks the
     * rest at the following positions. A null first item anchors before index 0 and a null last
     * item means the list's end. E.g. with list [a,b,c], items [c,null] succeeds while [b,null]
     * fails because c follows b.
     */
    protected boolean containsSequence(List<String> list, List<String> items) {
        int index;
        if (items.get(0) == null) {
            index = -1;
        } else {
            index = list.indexOf(items.get(0));
            if (index < 0) {
                return false;
            }
        }
        for (int i = 1; i < items.size(); i++) {
            int currentIndex = index + i;
            String item = items.get(i);
            if (item == null && i + 1 == items.size()) {
                if (currentIndex == list.size()) {
                    return true;
                }
                return false;
            }
            if (currentIndex >= list.size() || !areEqual(list.get(currentIndex), item)) {
                return false;
            }
        }
        return true;
    }
    
    protected boolean areEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 != null) {
            return o1.equals(o2);
        } else {
            if (o2 == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Each part must be a two-element [id, content]; a null part, wrong length, blank id, null
     * content or repeated id makes the whole result null. The linked map keeps part order for the
     * reorder check.
     */
    protected Map<String, String> parts2Map(Collection<String[]> contentParts) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String[] part : contentParts) {
            if (part == null || part.length != 2 || part[0] == null || part[0].trim().isEmpty() || part[1] == null
                    || result.containsKey(part[0])) { // some part doesn't have id or there is a duplicate id
                return null;
            }
            result.put(part[0], part[1]);
        }
        return result;
    }

    /**
     * A conflict exists when any part the user modified or removed was also modified or removed by
     * others since the base revision.
     */
    protected boolean checkConflictInModifiedParts() {
        // get set of modified parts of both revisions
        Set<String> modifiedOrRemovedSince = new LinkedHashSet<String>(partIdsModifiedOrRemovedSinceRevision);
        Set<String> modifiedOrRemovedNow = new LinkedHashSet<String>(modifiedPartIds);
        modifiedOrRemovedNow.addAll(removedPartIds);
        
        // intersect them
        modifiedOrRemovedSince.retainAll(modifiedOrRemovedNow);
        boolean result = modifiedOrRemovedSince.size() > 0;

        if (result) {
            logConflictReason("the parts modified by the current user (" + modifiedOrRemovedSince + ") were modified or removed in the mean time.");
        }
        return result;
    }


    /**
     * Collects, in base order, ids whose part is gone from the current version or whose content
     * differs from the base.
     */
    protected void fillPartIdsModifiedOrRemovedSinceRevision() {
        partIdsModifiedOrRemovedSinceRevision = new LinkedHashSet<String>(); 
        for(Map.Entry<String, String> revisionPartEntry : revisionContentPartsMap.entrySet()) {
            String key = revisionPartEntry.getKey();
            if (!(contentPartsMap.containsKey(key) && 
                    areEqual(revisionPartEntry.getValue(), contentPartsMap.get(key)))) {
                partIdsModifiedOrRemovedSinceRevision.add(key);
            }
        }
    }
}
