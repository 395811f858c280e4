/*
 * A multi-valued field of plans, read from an IHasValues object under the field id and exposed as
 * an iterable of API Plan objects. Values are wrapped lazily through the transaction's object
 * lookup, rendered by the generic iterable renderer, and compared element by element using each
 * plan's getReferenceToCurrent() as the key.
 */
package com.cydevia.alm.server.api.model.plan;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlansField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyPlansField extends ProxyIterableField<IHasValues, Plan> implements PlansField {

	// delegate to compare by reference
	public static final IterableFieldDifferences.Delegate<Plan> compareDelegate = 
		new IterableFieldDifferences.Delegate<Plan>() {
			// Matching depends on the equality of the returned reference, not on the identity of
			// the Plan objects.
			@Override
			@NotNull
			public Object getCompareKey(@NotNull Plan element) {
				return element.getReferenceToCurrent();
			}
		};

	
	public ProxyPlansField(@NotNull String fieldId, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
		super(fieldId, object, transaction);
	}

	
	@Override
	@NotNull
	protected RendererOfIterable renderImpl() {
		return new RendererOfIterableImpl<Plan>(getUiContext(), this);
	}
	

	@Override
	@NotNull
	protected IterableWithSize<Plan> getIterable() {
		// The stored value must be an Iterable of IPlan; at run time the cast checks only
		// Iterable, so a wrong element type fails only when elements are wrapped.
		StrictList<IPlan> items = new StrictListImpl<IPlan>((Iterable<IPlan>) object.getValue(id));
		return new LazyWrappingIterable<IPlan, Plan>(items) {
			@Override
			@NotNull
			protected Plan wrap(@NotNull IPlan element) {
				// Goes through the transaction's object lookup rather than constructing a
				// ProxyPlan, and casts the result to Plan.
				return (Plan) transaction.objects().getForOldApiObject(element);
			}
		};
	}

	
	@Override
	@NotNull
	protected IterableFieldDifferences.Delegate<Plan> createCompareDelegate() {
		// Returns the one shared static delegate, which keeps no fields of its own.
		return compareDelegate;
	}
}
