/*
 * Represents a heading in the table of contents tree and computes its outline number. processLevel
 * places each new heading relative to the heading added before it, and climbs that heading's
 * ancestors when the level drops. buildOutlineNumber walks up the parents, collects sibling
 * positions into a dotted string and caches it. getCurrentNumber reads the numbers arrays of
 * earlier siblings, so numbers have to be built in document order.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.rt.parts.PartWithOutlineNumbers;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeadingTocNode extends TocNode<HeadingTocNode> {

	@Nullable
	private String outlineNumber;

	@SuppressWarnings("unused")
	private HeadingTocNode() { // default ctor for gwt serialization
		super();
	}

	public HeadingTocNode(@NotNull final TocTree tocTree) {
		super(tocTree);
	}

	@Override
	void processLevel(@NotNull final TocTree tree) {
		final HeadingTocNode lastHeading = tree.getLastHeading();

		// Placement example: headings at levels 2, 3, 3, 2 give a root, a child of that root, a
		// sibling of that child, and a second root.
		if (lastHeading == null) {
			processRootNode(tree);
		} else if (this.level == lastHeading.level) {
			processSameLevel(tree, lastHeading);
		} else if (this.level > lastHeading.level) {
			// Any deeper level becomes a direct child, even when levels are skipped, as with 2
			// followed by 4.
			processGreaterLevel(lastHeading);
		} else if (this.level < lastHeading.level) {
			processLowerLevel(tree, lastHeading);
		}
	}

	@Override
	public void updatePart(@NotNull final PartWithOutlineNumbers part) {
		// Passes null to the part when numbering is off.
		part.setOutlineNumberValue(tocTree.tocContext.isOutlineNumbersEnabled() ? buildOutlineNumber() : null);
	}

	@Override
	protected boolean isSiblingNode(Object sibling) {
		return sibling instanceof HeadingTocNode;
	}

	@Override
	public int getOutlineNumberLevel() {
		// Level 2 is the top outline level and maps to index 0 of numbers.
		return level - 2;
	}

	@Nullable
	@Override
	public String getTitleAndOutline() {
		if ((this.titleAndOutline == null) && (this.reference != null)) {

			titleAndOutline = this.tocTree.tocContext.getLabel(reference);

			if ((titleAndOutline != null) && this.tocTree.tocContext.isOutlineNumbersEnabled()) {
				// Example: outline 1.2 and label Intro give 1.2 Intro. A null label leaves the
				// field null, so the label is looked up again on the next call.
				titleAndOutline =  buildOutlineNumber() + ' ' + titleAndOutline;
			}
		}

		return titleAndOutline;
	}

	@Override
	@NotNull
	public String buildOutlineNumber() {
		if (this.outlineNumber != null) {
			return this.outlineNumber;
		} else if (this.level < 2) {
			return "";
		}

		// Slots not written by the parent walk stay 1, so a level 4 heading directly under the
		// first level 2 heading becomes 1.1.1.
		numbers = new int[level - 1];
		for (int i = 0; i < (level - 1); i++) {
			numbers[i] = 1;
		}

		// Each ancestor writes its position among its siblings at its own index. The second level
		// 3 heading under the first root fills [1, 2], which is joined as 1.2.
		TocNode currentNode = this;
		while (currentNode != null) {
			numbers[currentNode.getOutlineNumberLevel()] = currentNode.getCurrentNumber();
			currentNode = currentNode.parent;
		}

		final StringBuilder number = new StringBuilder();
		for (int i = 0; i < (level - 1); i++) {
			number.append(numbers[i]);
			if (i < (level - 2)) {
				number.append(".");
			}
		}

		this.outlineNumber = number.toString();

		return ObjectUtils.notNull(this.outlineNumber);
	}

	private void processRootNode(@NotNull final TocTree tree) {
		tree.getRootNodes().add(this);
	}

	private void processSameLevel(@NotNull final TocTree tree, @NotNull final HeadingTocNode lastHeading) {
		if (lastHeading.parent != null) {
			lastHeading.parent.getChildren().add(this);
			this.parent = (HeadingTocNode)lastHeading.parent;
		} else {
			tree.getRootNodes().add(this);
		}
	}

	private void processGreaterLevel(@NotNull final HeadingTocNode lastHeading) {
		this.parent = lastHeading;
		lastHeading.children.add(this);
	}

	private void processLowerLevel(@NotNull final TocTree tree, @NotNull final HeadingTocNode lastHeading) {
		HeadingTocNode temp = lastHeading;
		boolean wasHandled = false;

		// Climbs ancestors from the previous heading. An equal-level ancestor hands over its
		// parent, and a shallower one becomes the parent. An equal-level ancestor at the root ends
		// the climb with the node added as a root. For levels 2, 3, 4 followed by 3, the new node
		// joins the level 2 heading.
		while (temp.parent != null) {
			if (wasHandled) {
				break;
			}

			temp = temp.parent;
			if (temp.isHeading()) {
				if (this.level == temp.level) {
					if (temp.parent != null) {
						temp.parent.getChildren().add(this);
						this.parent = (HeadingTocNode)temp.parent;
						wasHandled = true;
					}
				} else if (this.level > temp.level) {
					temp.children.add(this);
					this.parent = temp;
					wasHandled = true;
				}
			}
		}

		if (!wasHandled) {
			tree.getRootNodes().add(this);
		}
	}

	@Override
	public boolean isHeading() {
		return true;
	}
}
