/*
 * Declares the DOM access that an event context offers during one event: element lookup by id, tag
 * or class names, wrapping of raw DOM nodes, scroll state, and deferral of work.
 */
package com.cydevia.alm.shared.rt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.selection.impl.HtmlScrollState;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonEventContextBase<C> {

	@NotNull
	UiContext getUiContext();

	/**
	 * May return null, so callers check the result before use.
	 */
	@Nullable
	HtmlElement getElementById(@NotNull final String id);

	@NotNull
	StrictList<HtmlElement> getElementsByTagName(@NotNull final String tagName);

	boolean isElementExists(@NotNull final String id);

	void doNotPropagateChangedSelection();

	boolean isIEControlSelection();

	void executeLater(@NotNull Runnable runnable);

	/**
	 * AbstractInContextExecutor passes the runnable that ends event processing here, so its active
	 * context is cleared only if this call runs that runnable.
	 */
	void finish(@NotNull Runnable runnable);

	@NotNull
	Runnable holdTransactionTillLater();

	@NotNull
	HtmlNode getHtmlNode(@NotNull final Node domNode);

	@NotNull
	HtmlElement getElement(@NotNull final Element domElement);

	<T extends HtmlNode> HtmlNodeReference<T, C> getNodeReference(@NotNull T node);

	@NotNull
	HtmlScrollState getScrollState();

	void setScrollState(@NotNull HtmlScrollState value);

	@NotNull
	HtmlElement getBody();

	@NotNull
	StrictList<HtmlElement> getElementsByClassNames(@NotNull ImmutableStrictList<String> classNames);

}
