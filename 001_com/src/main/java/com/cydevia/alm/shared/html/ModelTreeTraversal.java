/*
 * Walks a subtree depth-first from the node given at construction, calling the visitor on each
 * node before its children. A visit that returns true stops the whole walk at once. shouldGoDeep
 * returning false skips only that node's children.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

public class ModelTreeTraversal<N extends ModelNode<N, ?>> {

	@NotNull
	private final N node;

	public ModelTreeTraversal(@NotNull N node) {
		this.node = node;
	}

	public void visit(@NotNull ModelTreeTraversal.ModelVisitor<N> visitor) {
		visitNode(node, visitor);
	}

	private boolean visitNode(@NotNull N node, @NotNull ModelTreeTraversal.ModelVisitor<N> visitor) {
		if (visitor.visit(node)) {
			return true;
		} else if (visitor.shouldGoDeep(node)) {
			if (node.hasChildNodes()) {
				// The child count is read once, before the loop over the children.
				int childCount = node.getChildCount();
				for (int i = 0; i < childCount; i++) {
					N child = node.getChild(i);
					if (visitNode(child, visitor)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public interface ModelVisitor<N extends ModelNode> {

		public boolean visit(@NotNull N node);

		public boolean shouldGoDeep(@NotNull N node);
	}
}
