/*
 * Places a work item node in the TOC tree by comparing its level with the previous work item's
 * level. It also builds the node's dotted outline number from its chain of work item ancestors,
 * prefixed by any enclosing heading's number.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.rt.parts.PartWithOutlineNumbers;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class WorkItemTocNode extends TocNode {

	public WorkItemTocNode (@NotNull final TocTree tocTree) {
		this.tocTree = tocTree;
	}

	/**
	 * When the level is 0 or there has been no work item since the last heading, the node goes
	 * under the last heading, or to the root if there is none. Otherwise the level difference from
	 * the previous work item makes it a sibling, a child, or an entry higher up.
	 */
	@Override
	void processLevel(@NotNull final TocTree tree) {
		final WorkItemTocNode lastWorkItem = tree.getLastWorkItem();
		final HeadingTocNode lastHeading = tree.getLastHeading();
		if(lastWorkItem != null && level != 0) {
			if(lastWorkItem.level == level) {
				processSameLevel(tree, lastWorkItem);
			} else if (level > lastWorkItem.level) {
				processGreaterLevel(lastWorkItem);
			} else {
				processLowerLevel(tree, lastWorkItem);
			}
		} else {
			processRootNode(tree, lastHeading);
		}
	}
	
	@Override
	protected boolean isSiblingNode(Object sibling) {
		return true;
	}
	
	@Override
	public int getOutlineNumberLevel() {
		return level;
	}
	
	@Override
	public void updatePart(@NotNull final PartWithOutlineNumbers part) {
		part.setOutlineNumberValue(buildOutlineNumber());
	}

	/**
	 * Example with an empty prefix and no heading above: a level 1 item with current number 2,
	 * under a level 0 item with current number 3, fills numbers as [3, 2] and returns "3.2". Slots
	 * that no ancestor fills stay 1. When outline numbers are disabled, it returns the localized
	 * not-available text.
	 */
	@Override
	@NotNull
	public String buildOutlineNumber() {
		if(tocTree.tocContext.isOutlineNumbersEnabled()) {
			numbers = new int[level  + 1];
			for(int i = 0; i <= level; i++) {
				numbers[i] = 1;
			}
			TocNode currentNode = this;
			
			// walk up through work item ancestors until a heading (or the root) is reached
			while(currentNode instanceof WorkItemTocNode) {
				numbers[currentNode.getOutlineNumberLevel()] = currentNode.getCurrentNumber();
				currentNode = currentNode.parent;
			}
			final StringBuilder number = new StringBuilder();
			
			final String outlinePrefix = tocTree.tocContext.getOutlinePrefix();
			if(!StringUtils.isEmptyTrimmed(outlinePrefix)) {
				number.append(outlinePrefix).append("-");
			}
			
			// The loop stops at the first node that is not a work item; if that node is a heading,
			// its own outline number and a dash go before the dotted part.
			if(currentNode instanceof HeadingTocNode) {
				final HeadingTocNode parentHeading = (HeadingTocNode)currentNode;
				number.append(parentHeading.buildOutlineNumber()).append("-");
			}

			for(int i = 0; i <= level; i++) {
				number.append(numbers[i]);
				if(i != level) {
					number.append(".");
				}
			}
			return number.toString();
		}
		return tocTree.tocContext.localization().getString("definition.notAvailable");
	}

	private void processRootNode(@NotNull final TocTree tree, @Nullable final HeadingTocNode lastHeading) {
		if(lastHeading != null) {
			parent = lastHeading;
			lastHeading.children.add(this);
		} else {
			tree.getRootNodes().add(this);
		}
	}

	/**
	 * A previous item without a parent is a root, so this node becomes a root as well.
	 */
	private void processSameLevel(@NotNull final TocTree tree, @NotNull final WorkItemTocNode lastWorkItem) {
		if(lastWorkItem.parent == null) {
			tree.getRootNodes().add(this);
		} else {
			lastWorkItem.parent.children.add(this);
			parent = lastWorkItem.parent;
		}
	}

	private void processGreaterLevel(@NotNull final WorkItemTocNode lastWorkItem) {
		parent = lastWorkItem;
		lastWorkItem.children.add(this);
	}

	/**
	 * Example: previous item at level 3 with ancestors at levels 2, 1 and 0, new item at level 1.
	 * The climb starts at the level 2 parent and moves up twice to the level 0 node, which becomes
	 * the parent. The climb never steps onto a null parent, so whereAdd is null only when the
	 * previous item had no parent.
	 */
	private void processLowerLevel(@NotNull final TocTree tree, @NotNull final WorkItemTocNode lastWorkItem) {
		final int parentCount = lastWorkItem.level - level;
		TocNode whereAdd = lastWorkItem.parent;
		for(int j = 0; j < parentCount; j++) {
			if(whereAdd != null && whereAdd.parent != null) {
				whereAdd = whereAdd.parent;
			}
		}
		if(whereAdd != null) {
			parent = whereAdd;
			whereAdd.children.add(this);
		} else {
			tree.getRootNodes().add(this);
		}
	}

}
