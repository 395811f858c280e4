/*
 * Wraps an old API persistence object of type U as a new API model object tied to one read-only
 * transaction. Every public entry point first checks that the transaction is not finished, then
 * delegates to the wrapped object. References come from the subclass's getReferenceImpl and are
 * cached per URI for persisted objects. Equality and hashing compare references pinned to the
 * revision the transaction context requests, so two wrappers of the same object at the same
 * revision are equal.
 */
package com.cydevia.alm.server.api.model;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.copy.ProxyCopyCommand;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.model.ModelObjectPermissions;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceBase;
import com.cydevia.alm.shared.api.model.UpdatableModelObject;
import com.cydevia.alm.shared.api.model.copy.CopyCommand;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProxyModelObject<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>, U extends IPObject> extends ModelEntityImpl implements ModelObjectBase<T, R> {
	
	@NotNull
	protected final U object;
	
	@NotNull
	protected final InternalReadOnlyTransaction transaction;
	
	/**
	 * Valid only while referenceCachedForUri still matches the wrapped object's URI. A changed
	 * URI, for example after the object is first persisted, forces a new reference to be built.
	 */
	@Nullable
	private R cachedReference;
	
	@Nullable
	private SubterraURI referenceCachedForUri;
	
	public ProxyModelObject(@NotNull U object_, @NotNull InternalReadOnlyTransaction transaction_) {
		transaction_.checkNotFinished();
		this.object = object_;
		this.transaction = transaction_;
	}
	
	@NotNull
	protected abstract T createModelObject(@NotNull U object_);
	
	@Override
	@NotNull
	public final R getReference() {
		transaction.checkNotFinished();
		// The cached reference is reused only when it was built for the object's current URI.
		if (cachedReference != null && referenceCachedForUri != null && referenceCachedForUri.equals(object.getUri())) {
			return ObjectUtils.notNull(cachedReference);
		}
		// not persisted objects get a new reference each time, persisted ones are cached per URI
		if (object.isPersisted()) {
			referenceCachedForUri = object.getUri();
			cachedReference = getReferenceImpl();
			return cachedReference;
		}
		return getReferenceImpl();
	}
	
	@NotNull
	protected abstract R getReferenceImpl();
	
	@Override
	public final boolean isUnresolvable() {
		transaction.checkNotFinished();
		return object.isUnresolvable();
	}
	
	@Override
	@NotNull
	public ModelObjectPermissions can() {
		transaction.checkNotFinished();
		return new ProxyModelObjectPermissions<U>(object);
	}
	
	@Override
	@NotNull
	public final ReadOnlyTransaction transaction() {
		transaction.checkNotFinished();
		return this.transaction;
	}
	
	@Override
	@NotNull
	public final IterableWithSize<R> history() {
		transaction.checkNotFinished();
		IDataService dataService = object.getDataSvc();
		StrictList<R> result = new StrictListImpl<R>();
		// The data service may return entries that are not IPObject; these are skipped. Each
		// remaining revision is wrapped through createModelObject so that its reference can be
		// collected in history order.
		for (Object obj : dataService.getObjectHistory(object)) {
			if (obj instanceof IPObject) {
				@SuppressWarnings("unchecked")
				T modelObject = createModelObject((U) obj);
				result.add(modelObject.getReference());
			}
		}
		return result;
	}
	
	@Override
	public final void resolve() {
		transaction.checkNotFinished();
		object.resolve();
	}
	
	@Override
	public final void forget() {
		transaction.checkNotFinished();
		object.forget();
	}
	
	@Override
	@NotNull
	@GwtIncompatible
	public final U getOldApi() {
		transaction.checkNotFinished();
		return object;
	}
	
	@Override
	@NotNull
	public CopyCommand copyFieldsTo(@NotNull UpdatableModelObject target) {
		transaction.checkNotFinished();
		ProxyCopyCommand proxyCopyCommand = new ProxyCopyCommand(this, target);
		// Only work item targets supply read-only fields, taken for the UI role of the current
		// transaction context; other targets copy with no restriction set here.
		if (target instanceof InternalWorkItem) {
			proxyCopyCommand.setReadOnlyFields(((InternalWorkItem) target).getReadOnlyFields(transaction.context().currentUiRole()));
		}
		return proxyCopyCommand;
	}
	
	@Override
	public int hashCode() {
		return getReferenceForComparing().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only another ProxyModelObject can be equal, and only when both revision-pinned
		// references are equal. This matches hashCode, which uses the same reference.
		if (obj instanceof ProxyModelObject<?, ?, ?>) {
			return getReferenceForComparing().equals(((ProxyModelObject<?, ?, ?>) obj).getReferenceForComparing());
		}
		return false;
	}
	
	/**
	 * Takes the reference to the current object and pins it to the revision that
	 * PObjectRevisionHandler resolves for this object and the transaction context.
	 */
	@NotNull
	private R getReferenceForComparing() {
		return getReferenceToCurrent().getWithRevision(PObjectRevisionHandler.getRequestedRevision(object, transaction.context()));
	}
}
