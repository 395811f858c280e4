/*
 * Request type with no fields; its server-side initialize is excluded from GWT client code and
 * does nothing with the transaction.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class PingRequest implements CanBeInitializedOnServer {

	@Override
	@GwtIncompatible
	public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
	}
}
