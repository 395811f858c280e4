/*
 * Matches a node only when its tag is the given tag and its whole class attribute string equals
 * the given name. So class "a b" does not match "a", and a missing class attribute never matches.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

public class HtmlNodeSelectorTagAndClass implements ModelNodeSelector<HtmlNode> {

	@NotNull
	private final HtmlTag tag;
	@NotNull
	private final String className;
	
	public HtmlNodeSelectorTagAndClass(@NotNull HtmlTag tag, @NotNull String className) {
		this.tag = tag;
		this.className = className;
	}

	@Override
	public boolean matches(@NotNull HtmlNode node) {
		if (tag == node.getTag() && className.equals(node.getAttribute().className())) {
			return true;
		}
		return false;
	}
}
