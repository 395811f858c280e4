/*
 * Compares two sets of work items matched by object name and produces a baseline diff. Names
 * present only in the second set count as created and names present only in the first as deleted.
 * Items present in both are compared field by field through the IDiffManager, and only pairs with
 * at least one delta are kept. Linked collections keep the input order throughout.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.internal.baseline.ModificationDiff;
import com.cydevia.alm.tracker.internal.baseline.TypeInfo;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.IModificationDiff;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemsDiffBuilder {
    @NotNull
    private Map<String, IWorkItem> firstWIs;
    @NotNull
    private Map<String, IWorkItem> secondWIs;

    /**
     * The maps are stored as given, and getDiff looks up second items by the first item's object
     * name, so keys are expected to be object names.
     */
    public WorkItemsDiffBuilder(@NotNull Map<String, IWorkItem> firstWIs, @NotNull Map<String, IWorkItem> secondWIs) {
        this.firstWIs = firstWIs;
        this.secondWIs = secondWIs;
    }

    /**
     * Work items are keyed by their name; a later work item with the same name
     * replaces an earlier one.
     *
     */
    public WorkItemsDiffBuilder(@NotNull Iterable<IWorkItem> firstWIs, @NotNull Iterable<IWorkItem> secondWIs) {
        this.firstWIs = convert(firstWIs);
        this.secondWIs = convert(secondWIs);
    }

    @NotNull
    private static Map<String, IWorkItem> convert(@NotNull Iterable<IWorkItem> workitems) {
        LinkedHashMap<String, IWorkItem> result = new LinkedHashMap<>();
        for (IWorkItem workItem : workitems) {
            result.put(workItem.getLocalId().getObjectName(), workItem);
        }
        return result;
    }

    @NotNull
    public IBaselineDiff getDiff(@NotNull IDiffManager diffManager) {
        // With first {A, B} and second {B, C}, created is {C}, deleted is {A} and modified is {B}.
        Set<String> created = new LinkedHashSet<>(secondWIs.keySet());
        created.removeAll(firstWIs.keySet());
        Set<String> deleted = new LinkedHashSet<>(firstWIs.keySet());
        deleted.removeAll(secondWIs.keySet());
        // Modified becomes the intersection of both key sets; removing created changes nothing,
        // since those keys are absent from the first map, and removing deleted does the real work.
        Set<String> modified = new LinkedHashSet<>(firstWIs.keySet());
        modified.removeAll(created);
        modified.removeAll(deleted);

        Set<IWorkItem> modifiedWIs = filterMap(firstWIs, modified);
        Set<IModificationDiff> modifDiffs = new LinkedHashSet<>();
        for (IWorkItem workItem : modifiedWIs) {
            // Each older item is paired with the second map's item of the same object name.
            IModificationDiff diff = generateDiff(diffManager, workItem,
                    secondWIs.get(workItem.getLocalId().getObjectName()));
            // Pairs whose comparison yields no deltas are dropped, so unchanged items do not
            // appear as modified.
            if (diff.getDeltas().length > 0) {
                modifDiffs.add(diff);
            }
        }

        // Created items come from the second map and deleted items from the first, so each carries
        // the state of the side where it exists.
        return new Module.Diff(new TypeInfo(filterMap(secondWIs, created), filterMap(firstWIs, deleted), modifDiffs),
                null);
    }

    @NotNull
    private static Set<IWorkItem> filterMap(@NotNull Map<String, IWorkItem> map, @NotNull Set<String> filter) {
        Set<IWorkItem> result = new LinkedHashSet<>();
        for (String string : filter) {
            result.add(map.get(string));
        }
        return result;
    }

    @NotNull
    private IModificationDiff generateDiff(@NotNull IDiffManager diffManager, @NotNull IWorkItem olderWorkItem,
            @NotNull IWorkItem newerWorkItem) {

        // Fields listed in IWorkItem.DIFF_IGNORED_FIELDS are excluded, and IWorkItem.FIELD_ORDER
        // sets the order of the resulting field diffs.
        IFieldDiff[] diffs = diffManager.generateDiff(olderWorkItem, newerWorkItem, IWorkItem.DIFF_IGNORED_FIELDS,
                IWorkItem.FIELD_ORDER);

        return new ModificationDiff(olderWorkItem, diffs);
    }
}
