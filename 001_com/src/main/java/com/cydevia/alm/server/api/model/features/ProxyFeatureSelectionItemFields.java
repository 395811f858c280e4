/*
 * Provides the two fields of one feature selection entry: the linked feature as a work item field
 * and the selection type as an enum option field. Both are created in the constructor. The values
 * of FeatureSelectionItemFieldsEnum are handed to AbstractFields as accessors, so size, toArray
 * and iteration cover exactly the enum's entries. Name lookup goes through the same enum, and a
 * name outside it yields an UndefinedField instead of an exception.
 */
package com.cydevia.alm.server.api.model.features;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItemField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionItemFields;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionItemFieldsEnum;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IWorkItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyFeatureSelectionItemFields extends AbstractFields implements FeatureSelectionItemFields {

    @NotNull
    private final WorkItemField feature;
    @NotNull
    private final EnumOptionField link;

    public ProxyFeatureSelectionItemFields(
            @NotNull IWorkItem variant,
            @NotNull IFeatureSelectionItem structure,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(FeatureSelectionItemFieldsEnum.values());
        IWorkItem linkedFeature = structure.getLinkedFeature();
        // The anonymous subclass overrides get() to look the feature up through the transaction by
        // its project id and id, instead of returning the stored IWorkItem object.
        feature = new ProxyWorkItemField(FeatureSelectionItemFieldsEnum.workItem.name(), ObjectUtils.notNull(linkedFeature), transaction) {
            @Nullable
            @Override
            public WorkItem get() {
                this.transaction.checkNotFinished();
                // Without a linked feature there is nothing to look up, so get() returns null.
                if (linkedFeature != null) {
                    return this.transaction.workItems().getBy().ids(linkedFeature.getProjectId(), linkedFeature.getId());
                }
                return null;
            }
        };
        // The field is built from the string "selectionType", the entry structure, the variant
        // work item and the transaction.
        link = new ProxyEnumOptionField("selectionType", structure, variant, transaction);
    }

    @NotNull
    @Override
    public Field get(@NotNull String id) {
        try {
            // valueOf throws IllegalArgumentException for a name outside the enum. For example,
            // get("foo") reaches the catch and returns UndefinedField("foo"), while "workItem"
            // calls that constant's accessor with this object.
            return FeatureSelectionItemFieldsEnum.valueOf(id).get(this);
        } catch (IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @NotNull
    @Override
    public WorkItemField workItem() {
        return feature;
    }

    @NotNull
    @Override
    public EnumOptionField link() {
        return link;
    }

}
