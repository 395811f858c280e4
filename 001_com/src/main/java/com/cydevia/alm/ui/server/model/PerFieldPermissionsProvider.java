/*
 * Adds per-field read and modify permission nodes for work items under a given permission node.
 * addPerFieldPermissionNodes loads the work-item custom fields of the context and merges their ids
 * with two fixed lists of built-in fields into a map ordered by label. For each field it then
 * creates a read node, a modify node or both, depending on which list holds the field; custom
 * fields always get both. Permission names are built from a fixed prefix, the parenthesised query
 * of a parent CustomSetNode if there is one, and the field id.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.CustomSetNode;
import com.cydevia.platform.internal.security.PerFieldPermissionNode;
import com.cydevia.platform.internal.security.PermsNode;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

/**
 * Provides per-field permission nodes under input permission node
 */
public final class PerFieldPermissionsProvider {

    private static final String PERMISSION_PREFIX = "com.cydevia.persistence.object.WorkItem";
    private static final String KEY = ".key.";
    private static final String READ = ".read";
    private static final String MODIFY = ".modify";

    private static final String LOC_PREFIX = "field.WorkItem.";
    private static final String LOC_SUFFIX = ".label";

    /**
     * Built-in fields whose read permission can be denied; a field found here but not in the
     * modify list, such as "author", gets only a read node.
     */
    private static final List<String> CAN_DENY_READ_FIELDS = Arrays.asList(new String[] {
        "assignee",
        "attachments",
        "author",
        "categories",
        "description",
        "dueDate",
        "hyperlinks",
        "initialEstimate",
        "linkedRevisions",
        "plannedEnd",
        "plannedIn",
        "plannedStart",
        "planningConstraints",
        "priority",
        "remainingEstimate",
        "resolution",
        "resolvedOn",
        "severity",
        "status",
        "timePoint",
        "timeSpent",
        "workRecords",
        WorkItemFieldsEnum.linkedResources.name()
    });

    /**
     * Built-in fields whose modify permission can be denied; "title" and "type" appear only here,
     * so they get only a modify node.
     */
    private static final List<String> CAN_DENY_MODIFY_FIELDS = Arrays.asList(new String[] {
        "assignee",
        "attachments",
        "categories",
        "description",
        "dueDate",
        "hyperlinks",
        "initialEstimate",
        "linkedRevisions",
        "linkedWorkItems",
        "planningConstraints",
        "priority",
        "remainingEstimate",
        "resolution",
        "severity",
        "status",
        "timePoint",
        "title",
        "type",
        "timeSpent",
        "workRecords"
    });

    /**
     * Looked up once when the class is initialized, so the platform service must be available
     * before this class is first used.
     */
    @NotNull
    private static final ICustomFieldsService cfs = (ICustomFieldsService) PlatformContext.getPlatform().lookupService(ICustomFieldsService.class);

    private PerFieldPermissionsProvider() {
    }

    public static void addPerFieldPermissionNodes(@NotNull PermsNode fieldsNode, @NotNull IContextId contextId) {

        // Maps custom field id to name; an id that is also a built-in field counts as custom, both
        // for its label and for its permissions.
        final Map<String, String> customFields = initializeCustomFields(contextId);
        final SortedMap<String, String> labelToID = fillLabelToIdMap(customFields);

        String query = "";
        // With a CustomSetNode parent whose query is "type:task", the prefix for "status" becomes
        // "com.cydevia.persistence.object.WorkItem(type:task).key.status".
        if (fieldsNode.getParent() instanceof CustomSetNode) {
            CustomSetNode parent = (CustomSetNode) ObjectUtils.notNull((CustomSetNode) fieldsNode.getParent());
            query = '(' + parent.getQuery() + ')';
        }

        // Despite the map's name, its keys are field ids and its values are labels; iterating it
        // yields the fields in label order.
        for (Map.Entry<String, String> field : labelToID.entrySet()) {
            String fieldId = field.getKey();
            String label = field.getValue();

            // Example: field "status" with no custom set gives
            // "com.cydevia.persistence.object.WorkItem.key.status", then ".read" or ".modify" is
            // appended.
            String prefix = PERMISSION_PREFIX + query + KEY + fieldId;

            // Add 'canRead' permission node:
            if (CAN_DENY_READ_FIELDS.contains(fieldId) || customFields.containsKey(fieldId)) {
                // Each custom field gets a read node even when its id is absent from
                // CAN_DENY_READ_FIELDS.
                new PerFieldPermissionNode(fieldsNode, prefix + READ, label, true);
            }

            // Add 'canModify' permission node:
            if (CAN_DENY_MODIFY_FIELDS.contains(fieldId) || customFields.containsKey(fieldId)) {
                new PerFieldPermissionNode(fieldsNode, prefix + MODIFY, label, true);
            }
        }
    }

    @NotNull
    private static Map<String, String> initializeCustomFields(@NotNull IContextId ctxId) {
        Map<String, String> customFields = new HashMap<String, String>();

        // Only custom fields of the "WorkItem" type in this context are loaded, and a repeated id
        // keeps the last name put for it.
        List<ICustomField> customFieldList = cfs.getAllCustomFields("WorkItem", ctxId);
        for (ICustomField cf : customFieldList) {
            customFields.put(cf.getId(), cf.getName());
        }
        return customFields;
    }

    @NotNull
    private static SortedMap<String, String> fillLabelToIdMap(@NotNull Map<String, String> customFields) {
        // Keyed by field ID and ordered by label case-insensitively, then by ID, so fields whose
        // labels differ only in case or match exactly each keep their own entry.
        final Map<String, String> idToLabel = new HashMap<String, String>();
        SortedMap<String, String> labelToId = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String id1, String id2) {
                int result = String.CASE_INSENSITIVE_ORDER.compare(idToLabel.get(id1), idToLabel.get(id2));
                return result != 0 ? result : id1.compareTo(id2);
            }
        });

        // Ids found in both fixed lists, or in a list and among the custom fields, appear here
        // more than once; the TreeMap keeps one entry, because the comparator returns 0 for equal
        // ids.
        List<String> allFields = new ArrayList<String>(CAN_DENY_READ_FIELDS);
        allFields.addAll(CAN_DENY_MODIFY_FIELDS);
        allFields.addAll(customFields.keySet());

        for (String field : allFields) {
            final String label;
            // When the ids match, a custom field's name wins over the localized built-in label.
            if (customFields.containsKey(field)) {
                label = customFields.get(field);
            } else {
                label = getLocalizedValueOf(field);
            }
            // Must come before the TreeMap insert, because the comparator looks up both keys'
            // labels in idToLabel and a missing label would reach CASE_INSENSITIVE_ORDER as null.
            idToLabel.put(field, label);
            labelToId.put(field, label);
        }
        return labelToId;
    }

    @NotNull
    private static String getLocalizedValueOf(@NotNull String field) {
        // For "status" the key is "field.WorkItem.status.label"; if that key does not exist, the
        // raw field id is used as the label.
        String locKey = LOC_PREFIX + field + LOC_SUFFIX;
        if (Localization.keyExists(locKey)) {
            return Localization.getString(locKey);
        }
        return field;
    }

}
