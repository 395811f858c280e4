/*
 * Matches a node only when its tag is the given tag and its id equals the given id; either one
 * alone is not enough. Tags compare by identity, ids exactly and case-sensitively.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

/**
 * The class selects nodes by a tag and an id.
 */
public class HtmlNodeSelectorTagAndId implements ModelNodeSelector<HtmlNode> {

	@NotNull
	private final HtmlTag tag;
	@NotNull
	private final String id;

	public HtmlNodeSelectorTagAndId(@NotNull HtmlTag tag, @NotNull String id) {
		this.tag = tag;
		this.id = id;
	}

	@Override
	public boolean matches(@NotNull HtmlNode node) {
		if (tag == node.getTag() && id.equals(node.getId())) {
			return true;
		}
		return false;
	}

}
