/*
 * Matches a node whose tag is one of the given tags, compared by identity. An empty tag list
 * matches nothing. The caller's array is stored as passed.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

/**
 * The class selects nodes by tag names.
 */
public class HtmlNodeSelectorTag implements ModelNodeSelector<HtmlNode> {

	@NotNull
	private final HtmlTag[] tags;

	public HtmlNodeSelectorTag(@NotNull HtmlTag... tags) {
		this.tags = tags;
	}

	@Override
	public boolean matches(@NotNull HtmlNode node) {
		for (HtmlTag tag : tags) {
			if (tag == node.getTag()) {
				return true;
			}
		}
		return false;
	}
}
