/*
 * Gives access to the enumeration with one fixed id at project, global or scope level. Each call
 * looks the enumeration up again through the transaction, so no enumeration is cached here.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.TypesAccessor;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProxyTypesAccessor implements TypesAccessor {
	
	@NotNull
	private final String enumId;
	
	@NotNull
	private final InternalReadOnlyTransaction transaction;
	
	public ProxyTypesAccessor(@NotNull String enumId_, @NotNull InternalReadOnlyTransaction transaction_) {
		transaction_.checkNotFinished();
		this.enumId = enumId_;
		this.transaction = transaction_;
	}
	
	@Override
	@NotNull
	public Enumeration forProject(@Nullable String projectId) {
		// The enumeration is fetched from the transaction on every call and narrowed to the
		// project. A null projectId is how the global variant is requested.
		return transaction.enumerations().getEnumeration(enumId).forProject(projectId);
	}
	
	@Override
	@NotNull
	public Enumeration global() {
		return forProject(null);
	}
	
	@Override
	@NotNull
	public Enumeration forScope(@Nullable Scope scope) {
		// A null scope falls back to the global enumeration, the same as calling global().
		return forProject(scope != null ? scope.projectId() : null);
	}
}
