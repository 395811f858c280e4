/*
 * Declares what every HTML tree node offers beyond the generic ModelNode tree: element or text
 * tests and casts, its tag and tag tests, id and attribute reading, cloning, and factories for new
 * nodes.
 */
package com.cydevia.alm.shared.html;

import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlNode extends ModelNode<HtmlNode, HtmlElement> {

	int getMaxOffset();

	boolean isOrHasDescendant(@NotNull HtmlNode node);

	boolean isElement();

	boolean isText();

	@NotNull
	HtmlElement asElement();

	@NotNull
	HtmlText asText();

	@NotNull
	HtmlTagDetector is();

	/**
	 * Nullable, so some nodes have no HtmlTag; the selectors compare this value with ==.
	 */
	@Nullable
	HtmlTag getTag();

	@NotNull
	String getTagName();

	@NotNull
	String getId();

	@NotNull
	HtmlAttributesReader getAttribute();

	@NotNull
	HtmlNode cloneNode(boolean deep);

	@NotNull
	HtmlTagSelector<HtmlElement> createNewElement();

	@NotNull
	HtmlText createNewTextNode(@NotNull String data);

	boolean isEmpty();
}
