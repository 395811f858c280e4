/*
 * Presents a work item's multi-valued planning-constraint field as an iterable of
 * PlanningConstraint. getIterable() reads the stored collection and wraps each struct, as it is
 * reached, into a ProxyPlanningConstraint tied to the work item and transaction. Rendering uses
 * the generic iterable renderer over this field. Differences between lists are matched through one
 * shared delegate that keys each constraint by its option id and date.
 */
package com.cydevia.alm.server.api.model.pc;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraint;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IPlanningConstraintStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ProxyPlanningConstraintsField extends ProxyIterableField<IWorkItem, PlanningConstraint> implements PlanningConstraintsField {

    public static final IterableFieldDifferences.Delegate<PlanningConstraint> compareDelegate = new IterableFieldDifferences.Delegate<PlanningConstraint>() {
        @Override
        @NotNull
        public Object getCompareKey(@NotNull PlanningConstraint element) {
            // The key is a two-element list, and ArrayList equality compares elements in order, so
            // two constraints match only when both the option id and the date are equal. A missing
            // date adds null, which ArrayList accepts and treats as equal to another null.
            ArrayList key = new ArrayList(2);
            key.add(element.fields().constraint().optionId());
            key.add(element.fields().date().get());
            return key;
        }
    };

    public ProxyPlanningConstraintsField(@NotNull String id, @NotNull IWorkItem object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        return new RendererOfIterableImpl(getUiContext(), this);
    }

    @NotNull
    @Override
    protected IterableFieldDifferences.Delegate<PlanningConstraint> createCompareDelegate() {
        // The same static delegate is returned on every call, since it holds no state.
        return ProxyPlanningConstraintsField.compareDelegate;
    }

    @NotNull
    @Override
    protected IterableWithSize<PlanningConstraint> getIterable() {
        // The raw stored value is cast to an Iterable of structs and handed to StrictListImpl,
        // which the lazy wrapper then walks.
        StrictList<IPlanningConstraintStruct> items = new StrictListImpl<>((Iterable<IPlanningConstraintStruct>) this.object.getValue(this.id));
        return new LazyWrappingIterable<IPlanningConstraintStruct, PlanningConstraint>(items) {

            @NotNull
            @Override
            protected PlanningConstraint wrap(@NotNull IPlanningConstraintStruct element) {
                // Each struct is wrapped only when it is reached, not up front. The work item is
                // passed as the container object for each constraint's fields.
                return new ProxyPlanningConstraint(element, (IPObject) ProxyPlanningConstraintsField.this.object, ProxyPlanningConstraintsField.this.transaction);
            }
        };
    }
}
