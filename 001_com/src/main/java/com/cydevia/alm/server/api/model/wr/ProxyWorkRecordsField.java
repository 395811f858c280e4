/*
 * Exposes a work item's work records as an iterable field. getIterable reads the raw value stored
 * under the field id on each call and wraps each IWorkRecord lazily in a ProxyWorkRecord, with the
 * work item as its container. Comparisons between two states of the field use one shared delegate,
 * whose key is built from the user id, date, time spent text, comment and type option id. Two
 * records whose five values match therefore count as the same element, whatever their ids.
 */
package com.cydevia.alm.server.api.model.wr;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.user.User;
import com.cydevia.alm.shared.api.model.wr.WorkRecord;
import com.cydevia.alm.shared.api.model.wr.WorkRecordsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ProxyWorkRecordsField extends ProxyIterableField<IWorkItem, WorkRecord> implements WorkRecordsField {

    /**
     * Stateless, so a single static instance serves every field of this type.
     */
    public static final IterableFieldDifferences.Delegate<WorkRecord> compareDelegate = new IterableFieldDifferences.Delegate<WorkRecord>() {

        @Override
        @NotNull
        public Object getCompareKey(@NotNull WorkRecord element) {
            ArrayList<Object> result = new ArrayList<Object>(5);
            User user = element.fields().user().get();
            // A record without a user contributes null here rather than failing, and the user's id
            // rather than the user object is compared.
            result.add(user == null ? null : user.fields().id().get());
            result.add(element.fields().date().get());
            // Time spent enters the key as its string form, not as the duration value.
            result.add(element.fields().timeSpent().asString());
            result.add(element.fields().comment().get());
            result.add(element.fields().type().optionId());

            // ArrayList equality compares elements in order, so two keys match only when all five
            // entries are equal, with null matching null.
            return (result);
        }

    };

    public ProxyWorkRecordsField(
            @NotNull String id,
            @NotNull IWorkItem object,
            @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl<>(getUiContext(), this);
    }

    @Override
    @NotNull
    protected IterableWithSize<WorkRecord> getIterable() {
        // The work item's value is re-read on every call, so the iterable reflects the item's
        // current records.
        StrictList<IWorkRecord> items = new StrictListImpl<IWorkRecord>((Iterable) object.getValue(id));
        return new LazyWrappingIterable<IWorkRecord, WorkRecord>(items) {

            @Override
            @NotNull
            protected WorkRecord wrap(@NotNull IWorkRecord element) {
                // The work item is cast to IPObject so it can serve as the container that
                // ProxyWorkRecord passes to the type field.
                return new ProxyWorkRecord(element, (IPObject) object, transaction);
            }

        };
    }

    @Override
    @NotNull
    protected IterableFieldDifferences.Delegate<WorkRecord> createCompareDelegate() {
        return compareDelegate;
    }

}
