/*
 * Matches a node when its id equals the given id exactly and case-sensitively, for use in
 * selector-based tree searches.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

/**
 * The class selects nodes by an id.
 */
public class HtmlNodeSelectorId implements ModelNodeSelector<HtmlNode> {

	@NotNull
	private final String id;

	public HtmlNodeSelectorId(@NotNull String id) {
		this.id = id;
	}

	@Override
	public boolean matches(@NotNull HtmlNode node) {
		return id.equals(node.getId());
	}

}
