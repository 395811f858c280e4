/*
 * Declares the operations on an HTML element node. It joins the node view of HtmlNode with the
 * child-editing methods of ModelParentNode, and adds attribute, class and style edits, lookups by
 * id or tag, and reading or replacing its markup and text. The interface holds no state;
 * implementations own the attributes and children.
 */
package com.cydevia.alm.shared.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.html.style.HtmlStyle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlElement extends HtmlNode, ModelParentNode<HtmlNode, HtmlElement> {

	void setId(@Nullable String id);

	@NotNull
	HtmlStyle getStyle();
	
	/**
	 * The style is set as a raw, nullable string, while getStyle returns a structured HtmlStyle.
	 */
	void setStyle(@Nullable String style);

	void setAttribute(@NotNull String name, @Nullable String value);

	void addClass(@NotNull String className);

	void removeClass(@NotNull String className);

	@NotNull
	ImmutableStrictList<String> getClasses();

	/**
	 * The collection of attribute names to keep may be null; the implementation decides what that
	 * means.
	 */
	void clearAttributesExcept(@Nullable ReadOnlyStrictCollection<String> attributesToLeave);

	@Nullable
	HtmlElement findChildElementById(@NotNull String id);

	@NotNull
	ImmutableStrictList<HtmlElement> findChildElementsByTag(HtmlTag tag);

	@NotNull
	ImmutableStrictList<HtmlElement> findElementsByTag(@NotNull HtmlTag tag);

	@NotNull
	String getOuterHtml();

	void setInnerHtml(@Nullable String htmlContent);

	@NotNull
	String getInnerHtml();

	@NotNull
	String getInnerText();

	void setInnerText(@Nullable String text);
}
