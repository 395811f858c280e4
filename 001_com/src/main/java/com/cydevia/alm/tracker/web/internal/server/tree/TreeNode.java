/*
 * Builds an in-memory tree where each node wraps one persistent object, links to its parent and
 * holds a list of children that is created when the first child is added. addChild sets the parent
 * link and rejects or ignores a child for an object already present, with revisions ignored. The
 * removal methods clear parent links and drop the list once it is empty. Level, root and ancestor
 * lookups walk parent links, while visiting, printing and sorting work down through children. When
 * a node comes from a module structure, sorting keeps its module children first in their existing
 * order.
 */
package com.cydevia.alm.tracker.web.internal.server.tree;

import com.cydevia.alm.tracker.exporter.IPObjectTree;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeNode implements IPObjectTree.IPObjectTreeNode {
	/**
	 * The return value decides whether the children of the visited node are visited too.
	 */
	public interface IVisitor {
		boolean visit(@NotNull TreeNode node, int level);
	}

	@NotNull
	private final IPObject object;

	/**
	 * Information if node is loaded from external Module structure
	 */
	private final boolean isModuleStructure;

	/**
	 * Stays null until the first addChild; null and an empty list both mean no children, and the
	 * removal methods set it back to null when it empties.
	 */
	@SuppressWarnings("null")
	private List<TreeNode> children = null;

	private TreeNode parent;

	public TreeNode(@NotNull IPObject object, boolean isModuleStructure) {
		this.object = ObjectUtils.notNullArgument("object", object); //$NON-NLS-1$
		this.isModuleStructure = isModuleStructure;
	}

	@NotNull
	public IPObject getObject() {
		return object;
	}

	/**
	 * Information whether node is loaded from an external module structure.
	 *
	 * @return whether the node belongs to an external module structure.
	 */
	public boolean isModuleStructure() {
		return isModuleStructure;
	}

	@Override
	public List getChildNodes() {
		return getChildren();
	}

	public List<TreeNode> getChildren() {
		// Returns a read-only view, so callers cannot change the list but still see children added
		// later.
		return children != null ? Collections.unmodifiableList(children) : Collections.<TreeNode> emptyList();
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	@Nullable
	public TreeNode getParent() {
		return parent;
	}

	public void addChild(@NotNull TreeNode child) {
		ObjectUtils.notNullArgument("child", child); //$NON-NLS-1$
		// Throws when the child is this node or wraps the same object as this node, as judged by
		// isForObject.
		if (child != this && !isForObject(child.getObject())) {
			if (children == null) {
				children = new ArrayList<TreeNode>(1);
			}
			// A second child for the same object returns without change, so each object appears at
			// most once among the direct children.
			for (TreeNode c : children) {
				if (c.isForObject(child.getObject())) {
					// TODO log inconsistent structure
					return;
				}
			}
			// Only the new parent is updated; a node still listed under another parent stays in
			// that list too.
			child.parent = this;
			children.add(child);
		} else {
			throw new IllegalArgumentException("Child cannot be the same node or for same object");
		}
	}

	public void addChildren(Collection<TreeNode> children) {
		for (TreeNode child : children) {
			addChild(child);
		}
	}

	public void removeAllChildren() {
		if (children != null) {
			for (TreeNode child : children) {
				child.parent = null;
			}
			children.clear();
			children = null;
		}
	}

	public void removeChildren(Collection<TreeNode> children) {
		for (TreeNode child : children) {
			child.parent = null;
		}
		this.children.removeAll(children);
		if (this.children.isEmpty()) {
			this.children = null;
		}
	}

	public void removeChild(TreeNode child) {
		children.remove(child);
		child.parent = null;
		if (children.isEmpty()) {
			children = null;
		}
	}

	public void removeFromParent() {
		parent.removeChild(this);
	}

	/**
	 * Matches on full equality or on the same context plus the same local id with the revision
	 * removed, so two revisions of one item count as the same object.
	 */
	public boolean isForObject(IPObject object) {
		if (object == null) {
			return false;
		} else if (object.equals(this.object)) {
			return true;
		} else if (object.getContextId().equals(this.object.getContextId()) && object.getLocalId().removeRevision().equals(this.object.getLocalId().removeRevision())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts at the parent, so this node's own object is not checked.
	 */
	public boolean isSomeOfParentsForObject(IPObject object) {
		for (TreeNode node = parent; node != null; node = node.parent) {
			if (node.isForObject(object)) {
				return true;
			}
		}
		return false;
	}

	public TreeNode getRoot() {
		TreeNode res = this;
		while (res.parent != null) {
			res = res.parent;
		}
		return res;
	}

	/**
	 * Counts parent links: a root is level 0 and its child is level 1.
	 */
	public int getLevel() {
		int res = 0;
		for (TreeNode node = parent; node != null; node = node.parent) {
			res++;
		}
		return res;
	}

	public void accept(IVisitor visitor) {
		accept(visitor, 0);
	}

	/**
	 * When visit returns false, the whole subtree under this node is skipped; level rises by one
	 * per generation.
	 */
	public void accept(IVisitor visitor, int level) {
		if (visitor.visit(this, level)) {
			if (children != null) {
				for (TreeNode child : children) {
					child.accept(visitor, level + 1);
				}
			}
		}
	}

	public boolean isRoot() {
		return parent == null;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("\n");
		print(b, 0);
		return b.toString();

	}

	/**
	 * Indents four spaces per level and recurses through children in list order.
	 */
	protected void print(StringBuilder b, int level) {
		for (int i = 0; i < level; i++) {
			b.append("    ");
		}
		b.append(object.toString());
		b.append('\n');
		if (children != null) {
			for (TreeNode c : children) {
				c.print(b, level + 1);
			}
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (children == null ? 0 : children.hashCode());
		result = prime * result + object.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TreeNode)) {
			return false;
		}
		TreeNode other = (TreeNode) obj;

		if (ObjectUtils.equalsWithNull(children, other.children) && isForObject(other.object)) {
			return true;
		}
		return false;
	}

	/**
	 * Sorts only this node's direct children, not the deeper levels.
	 */
	public void sortChildren(Comparator<TreeNode> comparator) {
		if (children != null) {
			if (isModuleStructure()) {
				sortChidlrenForModule(comparator);
			} else {
				Collections.sort(children, comparator);
			}
		}
	}

	/**
	 * Children from the module keep their order and come first, and the other children are sorted
	 * after them; children M2, X3, M1, X1 become M2, M1, X1, X3. With no outside children, the
	 * list is left untouched.
	 */
	private void sortChidlrenForModule(Comparator<TreeNode> comparator) {
		List<TreeNode> childrenFromModule = new ArrayList<TreeNode>();
		List<TreeNode> childrenOutsideModule = new ArrayList<TreeNode>();
		for (TreeNode child : children) {
			if (child.isModuleStructure()) {
				childrenFromModule.add(child);
			} else {
				childrenOutsideModule.add(child);
			}
		}
		if (!childrenOutsideModule.isEmpty()) {
			Collections.sort(childrenOutsideModule, comparator);
			children.clear();
			children.addAll(childrenFromModule);
			children.addAll(childrenOutsideModule);
		}
	}
}
