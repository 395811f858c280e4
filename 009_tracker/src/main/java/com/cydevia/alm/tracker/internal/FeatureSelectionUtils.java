/*
 * Static helpers that build and inspect feature selections on work items. An item is created from
 * a feature's URI. A selection bundles the raw maps of its items as a list under the key
 * "selections". Both are created through the variant's data service by structure type id. The
 * custom-field lookups scan the work-item custom fields defined for a context and type and pick
 * the first whose type TypeHelper classifies as a feature selection; getFeatureSelectionKey and
 * isFeatureSelectionCustomFieldDefined are built on that scan.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.model.IFeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FeatureSelectionUtils {

    /**
     * Each item must be a Structure because its raw data map is what goes into the list; any other
     * implementation throws ClassCastException. An empty item list yields a selection with an
     * empty "selections" list.
     */
    public static IFeatureSelection createFeatureSelection(@NotNull IWorkItem variant, @NotNull List<IFeatureSelectionItem> items) {

        List<Map<String, Object>> selections = new LinkedList<Map<String, Object>>();
        for (IFeatureSelectionItem item : items) {
            selections.add(((Structure) item).getRawData());
        }
        Map<String, Object> data = new HashMap<String, Object>(1);
        data.put("selections", selections); // NON-NLS-1$
        return (IFeatureSelection) variant.getDataSvc().createStructureForTypeId(variant, "FeatureSelection", data); // NON-NLS-1$

    }

    public static IFeatureSelectionItem createFeatureSelectionItem(@NotNull IWorkItem variant, @NotNull IWorkItem feature) {
        Map<String, Object> wrapperMap = new HashMap<String, Object>(1);
        wrapperMap.put("feature", feature.getUri()); // NON-NLS-1$
        return (IFeatureSelectionItem) variant.getDataSvc().createStructureForTypeId(variant, "FeatureSelectionItem", wrapperMap); // NON-NLS-1$
    }

    /**
     * Removes, in place, every item whose linked feature equals the given feature, and returns the
     * same list, so the caller's list must be modifiable. Matches are collected first and removed
     * afterwards so the list is not changed while it is being iterated. Example: items linked to
     * A, B, A with feature A leave [B].
     */
    @NotNull
    public static List<IFeatureSelectionItem> removeExistingLink(@NotNull List<IFeatureSelectionItem> selections, @NotNull IWorkItem feature) {
        List<IFeatureSelectionItem> removed = new ArrayList<IFeatureSelectionItem>();
        for (IFeatureSelectionItem item : selections) {
            if (feature.equals(item.getLinkedFeature())) {
                removed.add(item);
            }
        }
        selections.removeAll(removed);
        return selections;
    }

    /**
     * Returns the first matching field in the order the custom-fields service yields them, or null
     * when none has a feature-selection type.
     */
    @Nullable
    public static ICustomField getFeatureSelectionCustomField(@NotNull IContextId ctxId, @Nullable ITypeOpt wiType) {
        ICustomFieldsService cfService = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);
        for (Object field : cfService.getDefinedCustomFields("WorkItem", ctxId, wiType)) { // NON-NLS-1$
            ICustomField cf = (ICustomField) field;
            if (TypeHelper.isFeatureSelection(cf.getType())) {
                return cf;
            }
        }
        return null;
    }

    /**
     * A null type returns null without any lookup, although getFeatureSelectionCustomField itself
     * accepts a null type.
     */
    @Nullable
    public static String getFeatureSelectionKey(@NotNull IContextId ctxId, @Nullable ITypeOpt wiType) {
        if (wiType == null) {
            return null;
        }
        ICustomField cf = getFeatureSelectionCustomField(ctxId, wiType);
        return cf != null ? cf.getId() : null;
    }

    /**
     * Resolves the type id to an option of the work-item "type" enumeration for the context before
     * the scan; returns true only when a feature-selection field exists for that type.
     */
    public static boolean isFeatureSelectionCustomFieldDefined(@NotNull String typeId, @NotNull IContextId ctxId) {
        IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        IEnumeration wiTypeEnum = dataService.getEnumerationForKey("WorkItem", "type", ctxId); // NON-NLS-1$ NON-NLS-2$
        ITypeOpt wiType = (ITypeOpt) wiTypeEnum.wrapOption(typeId);
        ICustomField cf = getFeatureSelectionCustomField(ctxId, wiType);
        if (cf != null) {
            return true;
        }
        return false;
    }
}
