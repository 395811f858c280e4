/*
 * Reference to a model object that can carry a revision and resolves, within a read-only
 * transaction, to the requested, original or current revision. It reports prototype, scope, path
 * and project id, and derives references to other revisions without a transaction.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ModelObjectReference extends ModelEntityReference, IsSerializable, Serializable {
	@Override
	@NotNull
	ModelObject get(@NotNull ReadOnlyTransaction transaction);
	
	@NotNull
	ModelObject getCurrent(@NotNull ReadOnlyTransaction transaction);
	
	@NotNull
	ModelObject getOriginal(@NotNull ReadOnlyTransaction transaction);
	
	@NotNull
	ModelObject getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String revision);
	
	/**
	 * The revision the reference actually resolved to, as opposed to the one asked for.
	 */
	@Nullable
	String actualRevision();
	
	@Nullable
	String requestedRevision();
	
	@NotNull ModelObjectReference getWithRevision(@Nullable String revision);
	
	@NotNull ModelObjectReference getCurrent();
	
	@NotNull PrototypeEnum prototype();
	
	@NotNull Scope scope();
	
	@Override
	@NotNull String toPath();
	
	@Nullable String projectId();
}
