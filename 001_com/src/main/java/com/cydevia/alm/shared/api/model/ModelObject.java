/*
 * Contract for a persisted model object with fields, revisions and permissions. Callers reach it
 * through a reference, get an updatable form by passing a write transaction to getUpdatable, walk
 * earlier revisions via history(), and can set or clear its resolved state with resolve() and
 * forget(). getOldApi bridges to the older IPObject and is kept out of GWT client code.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.copy.CopyCommand;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.model.fields.HasFields;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public interface ModelObject extends ModelEntity, HasFields {
	@Override
	@NotNull
	ModelObjectReference getReference();

	@NotNull
	ModelObjectReference getReferenceToCurrent();
	
	@NotNull
	UpdatableModelObject getUpdatable(@NotNull WriteTransaction transaction);
	
	@NotNull
	IterableWithSize<? extends ModelObjectReference> history();
	
	/**
	 * Resolves this object. Compare to {@link #forget()}.
	 */
	void resolve();
	
	/**
	 * Forgets the resolved state of this object. Compare to {@link #resolve()}.
	 */
	void forget();
	
	@Override
	@NotNull
	ModelObjectPermissions can();
	
	@GwtIncompatible
	@NotNull IPObject getOldApi();

	@NotNull String label();
	
	@NotNull
	CopyCommand copyFieldsTo(@NotNull UpdatableModelObject target);

	@Override
	@NotNull Fields fields();
}
