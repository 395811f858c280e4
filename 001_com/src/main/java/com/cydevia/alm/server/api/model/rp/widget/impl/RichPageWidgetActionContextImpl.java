/*
 * Context for a widget action that runs inside a write transaction. It carries the action id and
 * collects the action's responses: a message, a script to run, replacement HTML and a refresh
 * flag. Each response setter only records its value, and the matching getter returns it, or null
 * until it has been set, for the code that handles the action.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetActionContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetActionContextImpl extends RichPageWidgetRenderingContextImpl implements
		RichPageWidgetActionContext {

	@Nullable
	private final String actionId;

	@Nullable
	private String message;

	@Nullable
	private String script;

	@Nullable
	private String replaceWithHtml;

	/**
	 * Kept as a Boolean rather than a boolean, so null shows that refresh was never set, as
	 * distinct from an explicit false.
	 */
	@Nullable
	private Boolean refresh;

	public RichPageWidgetActionContextImpl(@NotNull InternalWriteTransaction transactionParam,
			@Nullable String actionIdParam, @NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
		this(transactionParam, null, actionIdParam, resourceUrlBuilder);
	}

	public RichPageWidgetActionContextImpl(@NotNull InternalWriteTransaction transactionParam,
			@Nullable Scope displayedScope, @Nullable String actionIdParam,
			@NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
		super(transactionParam, displayedScope, resourceUrlBuilder);
		this.actionId = actionIdParam;
	}

	@Override
	@Nullable
	public String actionId() {
		return this.actionId;
	}

	@Override
	@NotNull
	public InternalWriteTransaction transaction() {
		// The cast holds because both constructors accept only an InternalWriteTransaction.
		return (InternalWriteTransaction) this.transaction;
	}

	/**
	 * Each response setter overwrites its previous value, so only the last message, script, HTML
	 * or refresh flag is kept.
	 */
	@Override
	public void message(@Nullable String value) {
		this.message = StringUtils.getNullOrNotEmptyTrimmed(value);
	}

	@Nullable
	public String message() {
		return this.message;
	}

	@Override
	public void executeJavaScript(@Nullable String script) {
		this.script = script;
	}

	@Nullable
	public String script() {
		return this.script;
	}

	@Override
	public void replaceWithHtml(@NotNull String html) {
		this.replaceWithHtml = html;
	}

	@Nullable
	public String replaceWithHtml() {
		return this.replaceWithHtml;
	}

	@Override
	public void refresh(boolean value) {
		this.refresh = value;
	}

	@Nullable
	public Boolean refresh() {
		return this.refresh;
	}

}
