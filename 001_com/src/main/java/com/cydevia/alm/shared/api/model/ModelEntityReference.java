/*
 * Serializable pointer to a model entity: get() resolves it within a read-only transaction, and
 * toPath() renders it as a string.
 */
package com.cydevia.alm.shared.api.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface ModelEntityReference extends IsSerializable, Serializable {
	@NotNull ModelEntity get(@NotNull ReadOnlyTransaction transaction);
	
	@NotNull String toPath();
}
