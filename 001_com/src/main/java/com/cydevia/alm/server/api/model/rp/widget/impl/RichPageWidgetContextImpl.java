/*
 * Adds resource URL building to the base rich page context. A path goes through the
 * WidgetResourcesServlet.Builder to become a relative URL, and that URL is then encoded through
 * the context's builder target. When no displayed scope was given, this context falls straight
 * back to the global scope.
 */
package com.cydevia.alm.server.api.model.rp.widget.impl;

import com.cydevia.alm.server.api.model.rp.widget.WidgetResourcesServlet;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetContextImpl extends RichPageContextImpl implements RichPageWidgetContext {

	@NotNull
	private final WidgetResourcesServlet.Builder resourceUrlBuilder;

	public RichPageWidgetContextImpl(@NotNull InternalReadOnlyTransaction transactionParam,
			@NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
		this(transactionParam, null, resourceUrlBuilder);
	}

	public RichPageWidgetContextImpl(@NotNull InternalReadOnlyTransaction transactionParam,
			@Nullable Scope displayedScope, @NotNull WidgetResourcesServlet.Builder resourceUrlBuilder) {
		super(transactionParam, displayedScope);
		this.resourceUrlBuilder = resourceUrlBuilder;
	}

	@Override
	@NotNull
	public final String resourceUrl(@NotNull String path) {
		// The order is servlet builder, then HtmlLinkFactory, then builderTarget encoding, and
		// ObjectUtils.notNull wraps the encoded result so the method meets its @NotNull return.
		return ObjectUtils.notNull(
				this.builderTarget.toEncodedUrl(HtmlLinkFactory
						.fromEncodedRelativeUrl(this.resourceUrlBuilder.path(path))));
	}

	@Override
	@NotNull
	public Scope getDisplayedScope() {
		return this.displayedScope != null ? this.displayedScope : this.transaction.context().createScope().global();
	}

}
