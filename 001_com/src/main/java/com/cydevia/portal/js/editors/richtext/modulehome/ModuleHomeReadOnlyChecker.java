/*
 * Before module home edits are saved, this code strips changes to read-only work items and fields,
 * then asks the user to confirm each kind of stripped change. The constructor notes which of the
 * three read-only id collections in the loaded data hold entries. check() then walks the headings
 * and work-items maps of the save data and edits them in place: it drops wholly read-only items
 * and removes title/description or test-step values that may not change. Each affected id goes
 * into one of three lists, and each non-empty list is shown in its own confirm dialog.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeData;
import com.cydevia.alm.ui.shared.tracker.JSModuleHomeSaveData;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleHomeReadOnlyChecker {

    private final JSModuleHomeData data;
    private final JSModuleHomeSaveData saveData;
    private final List<JSObjectId> itemsWithReadOnlyDescription = new ArrayList<>();
    private final List<JSObjectId> itemsWithReadOnlyTestSteps = new ArrayList<>();
    private final List<JSObjectId> readOnlyWis = new ArrayList<>();
    /**
     * These flags are fixed once in the constructor, and each collection is read only when its
     * flag is true, so a null collection is never dereferenced.
     */
    private final boolean collectionForDescriptionDefined;
    private final boolean collectionForTestStepsDefined;
    private final boolean collectionForWisDefined;

    public ModuleHomeReadOnlyChecker(JSModuleHomeData data, JSModuleHomeSaveData saveData) {
        this.data = data;
        this.saveData = saveData;
        this.collectionForDescriptionDefined = data.wisWithReadOnlyTitleOrDescription != null
                && !data.wisWithReadOnlyTitleOrDescription.isEmpty();
        this.collectionForTestStepsDefined = data.wisWithReadOnlyTestSteps != null
                && !data.wisWithReadOnlyTestSteps.isEmpty();
        this.collectionForWisDefined = data.readOnlyWis != null && !data.readOnlyWis.isEmpty();
    }

    public boolean check() {
        checkReadOnly();
        // The dialogs come in a fixed order: description, then test steps, then whole items. The
        // first one the user declines makes check() return false, and the later dialogs are not
        // shown. The save data has already been stripped by then.
        if (itemsWithReadOnlyDescription.size() > 0
                && !JSSharedUtil
                        .confirm(Localization.getString("richtext.toolbar.message.readOnlyDescriptionModified",
                                itemsWithReadOnlyDescription.toString()), true)) {
            return false;
        }
        if (itemsWithReadOnlyTestSteps.size() > 0
                && !JSSharedUtil.confirm(Localization.getString("richtext.toolbar.message.readOnlyTestStepsModified",
                        itemsWithReadOnlyTestSteps.toString()), true)) {
            return false;
        }
        if (readOnlyWis.size() > 0
                && !JSSharedUtil
                        .confirm(Localization.getString("richtext.toolbar.message.readOnlyWisModified",
                                readOnlyWis.toString()), true)) {
            return false;
        }
        return true;
    }

    private void checkReadOnly() {
        // When no collection is defined, the save data is left untouched and all three lists stay
        // empty, so check() returns true without any dialog.
        if (!collectionForDescriptionDefined && !collectionForTestStepsDefined && !collectionForWisDefined) {
            return;
        }
        // Headings are processed before work items, and both maps are edited in place.
        checkReadOnlyWis(saveData.headings);
        checkReadOnlyWis(saveData.workItems);
    }

    private void checkReadOnlyWis(LinkedHashMap<JSObjectId, JSWorkItem> workItems) {
        for (Iterator<Map.Entry<JSObjectId, JSWorkItem>> iterator = workItems.entrySet().iterator(); iterator
                .hasNext();) {
            Map.Entry<JSObjectId, JSWorkItem> entry = iterator.next();
            if (checkReadOnlyWi(entry)) {
                // Removal goes through the iterator because removing from the map directly while
                // iterating would throw ConcurrentModificationException. The item is then left out
                // of the save entirely.
                iterator.remove();
            }
        }
    }

    private boolean checkReadOnlyWi(Map.Entry<JSObjectId, JSWorkItem> entry) {
        JSObjectId key = entry.getKey();
        // A wholly read-only item is reported only in readOnlyWis, and the field checks are
        // skipped for it. For other items both field checks run independently, so one id can land
        // in both field lists while the entry itself stays in the map.
        if (collectionForWisDefined && data.readOnlyWis.contains(key)) {
            readOnlyWis.add(key);
            return true;
        }
        if (collectionForDescriptionDefined && checkReadOnlyTitleOrDescription(key, entry.getValue())) {
            itemsWithReadOnlyDescription.add(key);
        }
        if (collectionForTestStepsDefined && checkReadOnlyTestSteps(key, entry.getValue())) {
            itemsWithReadOnlyTestSteps.add(key);
        }
        return false;
    }

    private boolean checkReadOnlyTitleOrDescription(JSObjectId id, JSWorkItem wi) {
        Set<String> fieldIds = wi.getFieldIds();
        // Only an item whose changed fields include title or description counts. For example, an
        // item in the read-only set that changed only "status" is neither reported nor altered.
        if (fieldIds == null || (!fieldIds.contains("title") && !fieldIds.contains("description"))) {
            return false;
        }
        if (data.wisWithReadOnlyTitleOrDescription.contains(id)) {
            // Both values are removed even when only one of them was changed.
            wi.removeValue("title");
            wi.removeValue("description");
            return true;
        }
        return false;
    }

    private boolean checkReadOnlyTestSteps(JSObjectId id, JSWorkItem wi) {
        Set<String> fieldIds = wi.getFieldIds();
        // This follows the same rule as title/description: the item must have changed the internal
        // test-steps field and be listed in the read-only test-steps set.
        if (fieldIds != null && fieldIds.contains("_internal_testSteps")) {
            if (data.wisWithReadOnlyTestSteps.contains(id)) {
                wi.removeValue("_internal_testSteps");
                return true;
            }
        }
        return false;
    }
}
