/*
 * Tree node variant whose getLabelHtml returns the raw label, bypassing escape2, filter
 * highlighting and labelStyle.
 */
package com.cydevia.reina.web.js.widgets.tree;

import org.jetbrains.annotations.Nullable;

public class JTreeModelNodeHtml<T> extends JTreeModelNode<T> {
	public JTreeModelNodeHtml(@Nullable String label, String closedIcon, String openedIcon,
			boolean selectable, String description, boolean visible, T data, ChildLoader<T> childLoader) {
		super(label, closedIcon, openedIcon, selectable, description, visible, data, childLoader);
	}

	@Override
	public String getLabelHtml() {
		return getLabel();
	}
}
