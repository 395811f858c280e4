/*
 * Declares read and navigation operations for a generic tree node, typed by the node type N and
 * its parent type P so the HTML model can reuse them. Searches for descendants, ancestors and
 * neighbours in tree order take a ModelNodeSelector, and accept takes a ModelTreeTraversal
 * visitor.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class represents a simple node (it is a tree element).
 */
public interface ModelNode<N extends ModelNode, P extends ModelParentNode> {

	/**
	 * getChild is NotNull, unlike getFirstChild and getLastChild, which may return null.
	 */
	@NotNull
	N getChild(int index);

	@Nullable
	N getFirstChild();

	@Nullable
	N getLastChild();

	boolean hasChildNodes();

	int getChildCount();

	int getIndexOfChild(@NotNull N node);

	@Nullable
	P getParent();

	void removeFromParent();

	@Nullable
	N getNextSibling();

	@Nullable
	N getPreviousSibling();

	@Nullable
	N findDescendant(@NotNull ModelNodeSelector<N> selector);

	@Nullable
	N findAncestor(@NotNull ModelNodeSelector<N> selector);

	@Nullable
	N getNextInTree(@NotNull ModelNodeSelector<N> selector);

	@Nullable
	N getPreviousInTree(@NotNull ModelNodeSelector<N> selector);

	@Nullable
	N getNextInTree();

	@Nullable
	N getPreviousInTree();

	void accept(@NotNull ModelTreeTraversal.ModelVisitor<N> visitor);

}
