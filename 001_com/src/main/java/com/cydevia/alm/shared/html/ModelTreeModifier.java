/*
 * Restructures a tree around the one parent node given at construction. deleteElement unwraps that
 * node so its children take its place. mergeWith moves its children to the end of another node.
 * replaceBy puts a new node in its place and moves the children into it. Each method copies the
 * child list before moving children, since moving changes that list, and each ends by detaching
 * the node.
 */
package com.cydevia.alm.shared.html;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;

public final class ModelTreeModifier {

	@NotNull
	private final ModelParentNode element;

	public ModelTreeModifier(@NotNull ModelParentNode element) {
		this.element = element;
	}

	public void deleteElement() {
		ModelParentNode parent = element.getParent();
		if (parent == null) {
			// A root node has no place to unwrap into, so it is rejected.
			throw new IllegalArgumentException("The node must have parent " + this.element);
		} else {
			int pos = parent.getIndexOfChild(element);
			for (ModelNode child : new ImmutableStrictList<ModelNode>(element.getChildNodes())) {
				child.removeFromParent();
				// E.g. a parent with children x, E, y where E holds c1 and c2: pos starts at 1, c1
				// is inserted at 1 and c2 at 2, giving x, c1, c2, E, y before E is removed.
				parent.insertChild(pos, child);
				pos++;
			}
			element.removeFromParent();
		}
	}

	public void mergeWith(@NotNull ModelParentNode node) {
		for (ModelNode child : new ImmutableStrictList<ModelNode>(element.getChildNodes())) {
			child.removeFromParent();
			node.appendChild(child);
		}
		element.removeFromParent();
	}

	public void replaceBy(@NotNull ModelParentNode node) {
		ModelParentNode parent = element.getParent();
		if (parent == null) {
			throw new IllegalArgumentException("The node must have parent " + this.element);
		} else {
			int pos = parent.getIndexOfChild(element);
			// The new node is inserted before the old one, at the old one's index, so it takes
			// exactly that position once the old node is removed.
			parent.insertChild(pos, node);
			for (ModelNode child : new ImmutableStrictList<ModelNode>(element.getChildNodes())) {
				child.removeFromParent();
				node.appendChild(child);
			}
			element.removeFromParent();
		}
	}
}
