/*
 * Holds the state shared by the rich page contexts: the read-only transaction they were built on,
 * an HTML builder target derived from that transaction's UI context, and an optional displayed
 * scope. Subclasses reach the shared UI context and localization through the transaction, and they
 * may later replace the builder target or the scope.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTarget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichPageContextImpl implements RichPageContext {

	@NotNull
	protected final InternalReadOnlyTransaction transaction;

	@NotNull
	protected HtmlBuilderTarget builderTarget;

	/**
	 * Null means no scope was supplied, and each shown subclass's getDisplayedScope then supplies
	 * its own fallback.
	 */
	@Nullable
	protected Scope displayedScope;

	public RichPageContextImpl(@NotNull InternalReadOnlyTransaction transactionParam) {
		this(transactionParam, null);
	}

	public RichPageContextImpl(@NotNull InternalReadOnlyTransaction transactionParam,
			@Nullable Scope displayedScopeParam) {
		this.transaction = transactionParam;
		this.displayedScope = displayedScopeParam;
		// The initial target comes from the GWT builder variant, and
		// RichPageRenderingContextImpl.setTarget replaces it when another render target is chosen.
		this.builderTarget = transactionParam.context().createHtmlFragmentBuilderFor().gwt().target();
	}

	@Override
	@NotNull
	public InternalReadOnlyTransaction transaction() {
		return this.transaction;
	}

	@Override
	@NotNull
	public final UiContext sharedContext() {
		return this.transaction.context();
	}

	@Override
	@NotNull
	public final SharedLocalization localization() {
		return this.sharedContext().localization();
	}

	protected void setDisplayedScope(@Nullable Scope scope) {
		this.displayedScope = scope;
	}

}
