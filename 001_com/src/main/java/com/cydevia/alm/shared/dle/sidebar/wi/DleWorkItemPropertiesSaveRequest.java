/*
 * Gathers the sidebar's work-item property edits into one JSModuleHomeSaveData and takes part in a
 * document save as a sub-request. The constructor adds an entry for each newly created work item,
 * keyed by object id and paired with its element id string, and then lets the work-items part
 * editor fill in the data. check stamps the revision the original document was loaded from and
 * reports work-item conflicts into the persist report. persist swaps the temporary ids of new work
 * items for their persistent ids, including ids entered in link values, and then saves through the
 * current document.
 */
package com.cydevia.alm.shared.dle.sidebar.wi;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.persist.ResolvedObjectsHolder;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.js.editors.richtext.modulehome.MHPEWorkItems;
import com.cydevia.portal.shared.JSObjectId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DleWorkItemPropertiesSaveRequest extends DleSubSaveRequest {

    /**
     * Shared by every phase: filled in the constructor, stamped in check, then remapped and saved
     * in persist.
     */
    private JSModuleHomeSaveData data;

    public DleWorkItemPropertiesSaveRequest(@NotNull ImmutableStrictList<DocumentWorkItemElementIdHandler> newWorkItems, @NotNull ModuleHomeMediatorProxyNew mediator) {
        data = new JSModuleHomeSaveData();
        data.headings = new LinkedHashMap<JSObjectId, JSWorkItem>();
        data.wiElementIDs = new LinkedHashMap<JSObjectId, String>();
        data.workItems = new LinkedHashMap<JSObjectId, JSWorkItem>();
        MHPEWorkItems workItemsPartEditor = mediator.getWorkItemsPartEditor();
        // When there is no part editor, the three maps stay empty and nothing is added.
        if (workItemsPartEditor != null) {
            for (DocumentWorkItemElementIdHandler newWorkItem : newWorkItems) {
                JSObjectId objectId = newWorkItem.getObjectId();
                // An empty JSWorkItem is registered for each new item before fillDataForSave runs,
                // and the element id string is stored under the same key.
                data.workItems.put(objectId, new JSWorkItem());
                data.wiElementIDs.put(objectId, newWorkItem.toString());
            }
            workItemsPartEditor.fillDataForSave(data);
        }
    }

    private DleWorkItemPropertiesSaveRequest() {
    }

    @Override
    public void resolveChangedObjects(@NotNull ResolvedObjectsHolder holder) {
        data.resolveChangedObjects(holder);
    }

    @Override
    public void check(@NotNull DlePersistContext persistContext) {
        // The revision must be set before the conflict check, which receives this same data
        // object.
        data.loadedFromRevision = persistContext.getOriginalDocument().getReference().requestedRevision();
        persistContext.getOriginalDocument().checkConflictsInWorkItems(data, persistContext.getReport());
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        // Both headings and workItems are rebuilt with persistent ids; element ids are then
        // cleared so the saved data carries none.
        data.headings = updateNewWorkItemIds(data.headings, persistContext);
        data.workItems = updateNewWorkItemIds(data.workItems, persistContext);
        data.wiElementIDs.clear();
        persistContext.getCurrentDocument().saveWorkItems(data);
    }

    @NotNull
    private LinkedHashMap<JSObjectId, JSWorkItem> updateNewWorkItemIds(@NotNull LinkedHashMap<JSObjectId, JSWorkItem> workItems, @NotNull DlePersistContext persistContext) {
        LinkedHashMap<JSObjectId, JSWorkItem> result = new LinkedHashMap<JSObjectId, JSWorkItem>();
        String projectId = persistContext.getCurrentDocument().getReference().projectId();
        LinkedHashMap<JSObjectId, JSObjectId> newIds = new LinkedHashMap<JSObjectId, JSObjectId>();
        for (Map.Entry<JSObjectId, JSWorkItem> entry: workItems.entrySet()) { // update old IDs for new IDs
            JSObjectId id = entry.getKey();
            if (projectId.equals(id.getProjectId())) {
                String persistentId = persistContext.getPersistentWorkItemId(id.getId());
                if (persistentId != null) {
                    JSObjectId newId = JSObjectId.fromIds(projectId, persistentId);
                    result.put(newId, entry.getValue());
                    newIds.put(id, newId);
                    continue;
                }
            }
            result.put(id, entry.getValue());
        }
        // The second pass edits the same JSWorkItem objects that now sit in result, so its changes
        // reach the returned map. Only ids remapped in this one map are rewritten in links.
        for (JSObjectId id: workItems.keySet()) // now update old IDs in relations
        {
            processEnteredWIIDs(newIds, projectId, workItems.get(id));
        }
        return result;
    }

    private JSWorkItem processEnteredWIIDs(@NotNull LinkedHashMap<JSObjectId, JSObjectId> newIds, @NotNull String projectId, @NotNull JSWorkItem wi) {
        // Unchecked cast: the "linkedWorkItems" value is treated as a collection of
        // JSLinkedWorkItem, and null or empty means there is nothing to rewrite.
        Collection<JSLinkedWorkItem> links = (Collection<JSLinkedWorkItem>)wi.getValue("linkedWorkItems");
        if (links != null && !links.isEmpty()) {
            for (JSLinkedWorkItem linkedWorkItem : links) {
                String enteredWIID = linkedWorkItem.enteredWIID;
                // Blank or whitespace-only entered ids are skipped.
                if (!StringUtils.isEmptyTrimmed(enteredWIID)) {
                    // The entered id is parsed relative to the current project so that it matches
                    // the keys of newIds.
                    JSObjectId objectId = JSObjectId.createFromNormalizedString(projectId, enteredWIID);
                    if (newIds.containsKey(objectId)) {
                        JSObjectId newId = newIds.get(objectId);
                        // The replacement is written back as a normalized string relative to the
                        // same project.
                        linkedWorkItem.enteredWIID = newId != null ? newId.toNormalizedString(projectId) : null;
                    }
                }
            }
        }
        return wi;
    }

}
