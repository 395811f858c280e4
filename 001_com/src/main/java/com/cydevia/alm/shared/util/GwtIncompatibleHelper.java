/*
 * Serializable base class whose methods all throw UnsupportedOperationException. A caller
 * subclasses it anonymously, overrides just the variant it needs and calls that variant right
 * away. StringUtils.alphabeticalComparator is one such caller. The override can be marked
 * GwtIncompatible, so server-only code lives in the override while the base method stands in for
 * it in client builds. Variants differ by parameter, return value and NotNull or Nullable
 * contracts.
 */
package com.cydevia.alm.shared.util;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GwtIncompatibleHelper<P, R> implements IsSerializable, Serializable {
	
	public void run() {
		throw new UnsupportedOperationException();
	}
	
	@Nullable
	public R runWithReturn() {
		throw new UnsupportedOperationException();
	}
	
	@NotNull
	public R runWithReturnNN() {
		throw new UnsupportedOperationException();
	}

	public void run(@Nullable P param) {
		throw new UnsupportedOperationException();
	}
	
	public void runNN(@NotNull P param) {
		throw new UnsupportedOperationException();
	}
	
	@Nullable
	public R runWithReturn(@Nullable P param) {
		throw new UnsupportedOperationException();
	}
	
	@Nullable
	public R runNNWithReturn(@NotNull P param) {
		throw new UnsupportedOperationException();
	}
	
	@NotNull
	public R runWithReturnNN(@Nullable P param) {
		throw new UnsupportedOperationException();
	}
	
	@NotNull
	public R runNNWithReturnNN(@NotNull P param) {
		throw new UnsupportedOperationException();
	}
}
