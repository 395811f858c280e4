/*
 * Base node of the table of contents tree, serializable for GWT and Java, holding a part's ids,
 * work item reference, level, label, icon and place in the tree. Subclasses decide placement and
 * numbering. getCurrentNumber here counts a node's position among same-kind siblings from the
 * numbers arrays they have already built. accept and cacheOutlineNumbers walk the tree depth
 * first, parent before children, the order getCurrentNumber relies on.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.rt.parts.PartWithOutlineNumbers;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TocNode<T extends TocNode> implements IsSerializable, Serializable {

	String partId;

	String partElementId;

	@Nullable
	WorkItemReference reference;

	/**
	 * Null for root nodes, which live in the tree's root list instead.
	 */
	T parent;

	@NotNull
	StrictList<TocNode<? extends TocNode>> children = new StrictListImpl<>();

	/**
	 * Heading level; for headings, level 2 is the top outline level.
	 */
	int level;

	@Nullable
	String titleAndOutline;

	@Nullable
	String iconUrl;

	/**
	 * Index is the outline level and value is the outline number
	 * on this level.
	 */
	protected int[] numbers;

	/**
	 * The owning tree, which provides the root list, the TOC context and element id lookup.
	 */
	protected TocTree tocTree;

	@SuppressWarnings("unused")
	protected TocNode() { // default ctor for gwt serialization
		super();
	}

	public TocNode(@NotNull final TocTree tocTree) {
		this.tocTree = tocTree;
	}

	abstract void processLevel(@NotNull TocTree tree);

	@Nullable
	public final T getParent() {
		return this.parent;
	}

	@NotNull
	public final StrictList<TocNode<? extends TocNode>> getChildren() {
		return this.children;
	}

	@Nullable
	public TocNode<? extends TocNode> getPreviousSibling() {
		// Root nodes have no parent, so their siblings are the tree's root list.
		final StrictList parentChildren = (this.parent != null) ? this.parent.children : this.tocTree.getRootNodes();

		final int index = parentChildren.indexOfInstance(this, -1);
		// Index 0 (first child) and -1 (not found) both give null.
		if (index > 0) {
			return (TocNode<? extends TocNode>)parentChildren.get(index - 1);
		}
		return null;
	}

	public void accept(@NotNull final TreeVisitor<TocNode<? extends TocNode>> visitor) {
		// Children are visited only when the visitor returns true for this node.
		if (visitor.visit(this)) {
			for (final TocNode<? extends TocNode> child : this.children) {
				child.accept(visitor);
			}
		}
	}

	public boolean isHeading() {
		return false;
	}

	@NotNull
	public final String getPartElementId() {
		return this.partElementId;
	}

	public final String getPartId() {
		return this.partId;
	}

	@Nullable
	public final WorkItemReference getReference() {
		return this.reference;
	}

	@Nullable
	public String getTitleAndOutline() {
		return this.titleAndOutline;
	}

	@Nullable
	public final String getIconUrl() {
		return this.iconUrl;
	}

	public abstract void updatePart(@NotNull final PartWithOutlineNumbers part);

	protected int getCurrentNumber() {
		final StrictList siblings = (this.parent != null) ? this.parent.children : this.tocTree.getRootNodes();

		final int outlineNumberLevel = this.getOutlineNumberLevel();
		int previousSiblings = 0;
		// Example: if earlier heading siblings got 1 and 2 at this level, this node gets 3.
		// Siblings of another kind, or not yet numbered, are not counted.
		for (int i = 0; i < siblings.size(); i++) {
			@SuppressWarnings("unchecked")
			final TocNode<?> sibling = (TocNode<?>)siblings.get(i);
			if (sibling == this) {
				return previousSiblings + 1;
			} else if (isSiblingNode(sibling)) {
				if (sibling.numbers != null) {
					previousSiblings = Math.max(previousSiblings, sibling.numbers[outlineNumberLevel]);
				}
			}
		}

		// Reached only when this node is missing from the list it should sit in.
		throw new IllegalStateException();
	}

	protected abstract boolean isSiblingNode(Object sibling);

	public abstract int getOutlineNumberLevel();

	@NotNull
	public abstract String buildOutlineNumber();

	public final void cacheOutlineNumbers(
			@NotNull final StrictMap<WorkItemReference, String> outlineNumbers,
			@NotNull final String documentProjectId
	) {
		// Keys are the current work item reference decoded from the element id and the document
		// project.
		final WorkItemReference reference = new DocumentWorkItemElementIdHandler(
				this.partElementId, documentProjectId)
				.getWorkItemReference()
				.getCurrent();

		// This node is numbered before its children, and earlier siblings before later ones, which
		// keeps getCurrentNumber counting correctly.
		outlineNumbers.put(reference, this.buildOutlineNumber());

		for (final TocNode<? extends TocNode> child : this.children) {
			child.cacheOutlineNumbers(outlineNumbers, documentProjectId);
		}
	}

	@NotNull
	public String getIdForLinkTarget() {
		return ObjectUtils.notNull(this.tocTree.getElementItemId(this.partElementId));
	}
}
