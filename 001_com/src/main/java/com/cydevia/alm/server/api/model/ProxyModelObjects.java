/*
 * Entry point for searching and resolving model objects of any prototype within one read-only
 * transaction. Lucene-style searches go through a prototype selector that hands off to the
 * transaction's per-prototype collection. SQL searches return a ProxyModelObjectsSqlSearch that
 * refers back here, so each found element is wrapped through getForOldApiObject. Every call checks
 * first that the transaction is not finished.
 */
package com.cydevia.alm.server.api.model;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.transaction.ReadOnlyTransactionImpl;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.ModelObjectSelector;
import com.cydevia.alm.shared.api.model.ModelObjects;
import com.cydevia.alm.shared.api.model.ModelObjectsSearch;
import com.cydevia.alm.shared.api.model.ModelObjectsSqlSearch;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.PrototypeSelectorPlural;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyModelObjects implements ModelObjects {
	
	@NotNull
	private final ReadOnlyTransactionImpl transaction;
	
	public ProxyModelObjects(@NotNull ReadOnlyTransactionImpl transaction_) {
		this.transaction = transaction_;
	}
	
	@Override
	@NotNull
	public PrototypeSelectorPlural<ModelObjectsSearch<ModelObject>> search() {
		transaction.checkNotFinished();
		// The selector defers the choice of prototype; byEnum checks the transaction again because
		// the selector may be used later than search() was called.
		return new PrototypeSelectorPluralImpl<ModelObjectsSearch<ModelObject>>() {
			@Override
			@NotNull
			public ModelObjectsSearch<ModelObject> byEnum(@NotNull PrototypeEnum value) {
				transaction.checkNotFinished();
				return (ModelObjectsSearch) transaction.byEnum(value).search();
			}
		};
	}
	
	@Override
	@NotNull
	public ModelObjectsSqlSearch searchBySql(@NotNull String sql) {
		transaction.checkNotFinished();
		return new ProxyModelObjectsSqlSearch(this, sql);
	}
	
	@Override
	@Deprecated
	@NotNull
	@GwtIncompatible
	public <T extends ModelObject> T getForOldApiObject(@NotNull IPObject object) {
		transaction.checkNotFinished();
		// The old object's prototype name is mapped to the enum, then the transaction's collection
		// for that prototype wraps the object.
		PrototypeEnum prototype = getPrototypeFromOld(object.getPrototype().getName());
		@SuppressWarnings("unchecked")
		T result = (T) ((ModelObjectSelector) transaction.byEnum(prototype).getBy()).oldApiObject(object);
		return result;
	}
	
	@NotNull
	private PrototypeEnum getPrototypeFromOld(@NotNull String oldPrototype) {
		try {
			return PrototypeEnum.valueOf(oldPrototype);
		} catch (IllegalArgumentException e) {
			if ("Module".equals(oldPrototype)) {
				// legacy document
				return PrototypeEnum.Document;
			}
			throw new UnsupportedOperationException(oldPrototype+" is not supported");
		}
	}
	
}
