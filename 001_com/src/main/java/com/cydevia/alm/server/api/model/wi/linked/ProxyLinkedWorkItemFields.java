/*
 * Builds the four typed field proxies of a linked work item, which are the work item, role,
 * suspect flag and revision. Each reads from the same structure viewed as IHasValues within one
 * transaction. Field names come from LinkedWorkItemFieldsEnum constants, so get(String) can map an
 * id back to the matching accessor through the enum. The work item field overrides get to resolve
 * the linked item at the revision stored on the link. An unknown id yields an UndefinedField
 * instead of an exception.
 */
package com.cydevia.alm.server.api.model.wi.linked;

import com.cydevia.alm.server.api.model.eo.ProxyEnumOptionField;
import com.cydevia.alm.server.api.model.fields.AbstractFields;
import com.cydevia.alm.server.api.model.fields.ProxyBooleanField;
import com.cydevia.alm.server.api.model.fields.ProxyStringField;
import com.cydevia.alm.server.api.model.fields.UndefinedField;
import com.cydevia.alm.server.api.model.wi.ProxyWorkItemField;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.BooleanField;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.StringField;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;
import com.cydevia.alm.shared.api.model.wi.WorkItemSelector;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItemFields;
import com.cydevia.alm.shared.api.model.wi.linked.LinkedWorkItemFieldsEnum;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IHasValues;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyLinkedWorkItemFields extends AbstractFields implements LinkedWorkItemFields {

    @NotNull
    private final ProxyWorkItemField workItem;

    @NotNull
    private final ProxyEnumOptionField role;

    @NotNull
    private final ProxyBooleanField suspect;

    @NotNull
    private final ProxyStringField revision;

    protected ProxyLinkedWorkItemFields(@NotNull ILinkedWorkItemStruct structure, @NotNull IPObject containerObject, @NotNull InternalReadOnlyTransaction transaction) {
        // Hands every enum constant to AbstractFields as the set of known fields.
        super(LinkedWorkItemFieldsEnum.values());
        // The name comes from the enum constant, so it matches the ids that get(String) accepts.
        this.workItem = new ProxyWorkItemField(LinkedWorkItemFieldsEnum.workItem.name(), (IHasValues) structure, transaction) {

            @Override
            @Nullable
            public WorkItem get() {
                // Checked before any read, so a finished transaction is caught before the
                // structure is touched.
                transaction.checkNotFinished();
                IWorkItem item = structure.getLinkedItem();
                // A link with no linked item yields a null work item rather than a lookup.
                if (item == null) {
                    return null;
                }
                // The lookup uses the item's project id and id together with the link's own
                // revision. For example, a link pinned to revision "100" resolves the item as of
                // that revision rather than its current state.
                return transaction.workItems().getBy().revision(structure.getRevision()).ids(item.getProjectId(), item.getId());
            }

        };
        // Only the role field also receives the container object.
        this.role = new ProxyEnumOptionField(LinkedWorkItemFieldsEnum.role.name(), (IHasValues) structure, containerObject, transaction);
        this.suspect = new ProxyBooleanField(LinkedWorkItemFieldsEnum.suspect.name(), (IHasValues) structure, transaction);
        this.revision = new ProxyStringField(LinkedWorkItemFieldsEnum.revision.name(), (IHasValues) structure, transaction);
    }

    @Override
    @NotNull
    public Field get(@NotNull String id) {
        try {
            // valueOf needs an exact, case-sensitive constant name. "suspect" resolves to
            // suspect(), while "Suspect" or "foo" throws IllegalArgumentException and falls
            // through to an UndefinedField carrying that id.
            return LinkedWorkItemFieldsEnum.valueOf(id).get(this);
        } catch (@SuppressWarnings("unused") IllegalArgumentException e) {
            return new UndefinedField(id);
        }
    }

    @Override
    @NotNull
    public WorkItemField workItem() {
        return this.workItem;
    }

    @Override
    @NotNull
    public EnumOptionField role() {
        return this.role;
    }

    @Override
    @NotNull
    public BooleanField suspect() {
        return this.suspect;
    }

    @Override
    @NotNull
    public StringField revision() {
        return this.revision;
    }

}
