/*
 * Base for typed model-object references that holds two revisions: the one a caller asked for and
 * the one actually found. Subclasses implement getFromRevision, and get, getOriginal and
 * getCurrent each route through it with a different revision argument. Equality and hashing here
 * look only at the requested revision.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModelObjectReferenceBase<T extends ModelObjectBase<T, R>, R extends ModelObjectReferenceBase<T, R>> extends ModelEntityReferenceBase<T, R> implements ModelObjectReference {
	
	/**
	 * Null requests the current revision, the same value getCurrent passes to getFromRevision.
	 */
	private String requestedRevision;
	/**
	 * Revision the reference was found at; only getOriginal and toString read it.
	 */
	private @Nullable String actualRevision;
	
	protected ModelObjectReferenceBase() {
	}
	
	protected ModelObjectReferenceBase(@Nullable String requestedRevision, @Nullable String actualRevision) {
		this.requestedRevision = StringUtils.getNullOrNotEmptyTrimmed(requestedRevision);
		this.actualRevision = StringUtils.getNullOrNotEmptyTrimmed(actualRevision);
	}
	
	@Override
	public abstract @NotNull T getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String revision);
	
	@Override
	public final @NotNull T get(@NotNull ReadOnlyTransaction transaction) {
		return getFromRevision(transaction, this.requestedRevision);
	}

	@Override
	public final @NotNull T getOriginal(@NotNull ReadOnlyTransaction transaction) {
		// Prefers the requested revision and falls back to the actual one, so requested null with
		// actual X resolves revision X rather than the current one.
		return getFromRevision(transaction, (this.requestedRevision != null) ? this.requestedRevision : this.actualRevision);
	}
	
	@Override
	public final @NotNull T getCurrent(@NotNull ReadOnlyTransaction transaction) {
		return getFromRevision(transaction, null);
	}
	
	@Override
	public final @Nullable String actualRevision() {
		return this.actualRevision;
	}
	
	@Override
	public final @Nullable String requestedRevision() {
		return this.requestedRevision;
	}
	
	@Override
	public abstract @NotNull R getWithRevision(@Nullable String revision);
	
	@Override
	public abstract @NotNull R getCurrent();
			
	@Override
	public int hashCode() {
		// Matches equals: both depend on requestedRevision alone, so references differing only in
		// actualRevision are equal and hash alike.
		return (this.requestedRevision == null) ? 0 : this.requestedRevision.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ModelObjectReferenceBase) {
			// Ignore actual revision
			ModelObjectReferenceBase<?,?> other = (ModelObjectReferenceBase<?,?>) obj;
			return (ObjectUtils.areEqual(this.requestedRevision, other.requestedRevision));
		} else {
			return false;
		}
	}
	
	@Override
	public final String toString() {
		return toPath() + " (" + requestedRevision() + ", " + actualRevision() + ")";
	}
	
	@Override
	public @Nullable String projectId() {
		// Derived from scope(), which subclasses supply.
		return scope().projectId();
	}
}
