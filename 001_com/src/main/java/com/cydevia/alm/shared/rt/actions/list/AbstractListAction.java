/*
 * Decides which of the four CaseFactory list cases fits the current selection, then answers ol/ul
 * toggle state and the selection range from that case. The case and the enabled flag are each
 * computed once on first use and reused, so both keep the state of the first call. The case is
 * chosen from the selection's common ancestor container, or else from a VisitorImpl walk recording
 * which of ol and ul appear.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeTreeIterator;

import org.jetbrains.annotations.NotNull;

abstract class AbstractListAction implements CaseFactory {
	private ListCase delegate;
	private Boolean isEnabled;

	/**
	 * Descends only into ol and ul nodes and records each kind it meets; with ignoreContainer true
	 * the first node is descended into without being counted.
	 */
	private static class VisitorImpl implements HtmlRangeTreeIterator.Visitor {

		private boolean hasOrderedListItem = false;
		private boolean hasUnOrderedListItem = false;
		private boolean firstSkipped = false;

		public VisitorImpl(boolean ignoreContainer) {
			firstSkipped = !ignoreContainer;
		}

		@Override
		public boolean visit(@NotNull HtmlNode node) {
			// Returns true only once both kinds have been seen.
			if (hasOrderedListItem && hasUnOrderedListItem) {
				return true;
			}
			return false;
		}

		@Override
		public boolean shouldGoDeep(@NotNull HtmlNode node) {
			if (!firstSkipped) {
				firstSkipped = true;
				return true;
			}
			if (node.is().ol()) {
				hasOrderedListItem = true;
				return true;
			}
			if (node.is().ul()) {
				hasUnOrderedListItem = true;
				return true;
			}
			return false;
		}
	}

	@NotNull
	protected ListCase getCurrentCase() {
		if (delegate == null) {
			delegate = createDelegate();
		}

		return delegate;
	}

	public boolean isEnabled() {
		if (isEnabled == null) {
			isEnabled = isEnabledImpl();
		}

		return isEnabled;
	}

	protected abstract Boolean isEnabledImpl();

	protected abstract HtmlRange getSelectionRange();

	public boolean isOlToggled() {
		if (!isEnabled()) {
			return false;
		}
		return getCurrentCase().isOlToggled();
	}

	public boolean isUlToggled() {
		if (!isEnabled()) {
			return false;
		}
		return getCurrentCase().isUlToggled();
	}

	@NotNull
	public HtmlRange getRangeForSelection() {
		return getCurrentCase().getRangeForSelection();
	}

	@NotNull
	private ListCase createDelegate() {
		HtmlRange commonContainerRange = getSelectionRange().analyze().getCommonAncestorContainerRange();

		HtmlNode commonContainer = commonContainerRange.getStart().getContainer();

		int startOffset = commonContainerRange.getStart().getOffset();
		int endOffset = commonContainerRange.getEnd().getOffset();

		// Outside an xl container, an enclosing list item's parent list decides. Otherwise a
		// non-empty element range whose children are all xl is walked, and anything else is the
		// not-only-xl case.
		if (!commonContainer.is().xl()) {
			HtmlElement parentList;

			HtmlNode parentListItem = ListUtils.findParentListItemElement(commonContainer);
			if (parentListItem != null) {
				parentList = parentListItem.getParent();
				if (parentList != null) {
					return parentList.is().ol() ? getOnlyOlCase() : getOnlyUlCase();
				} else {
					throw new IllegalStateException("Selection is in a list item without list element parent.");
				}
			} else if (commonContainer.isElement() && startOffset != endOffset) {
				// With offsets 1 to 3, children 1 and 2 are checked; one non-xl child gives the
				// not-only-xl case.
				for (int index = startOffset; index < endOffset; index++) {
					HtmlNode currentNode = commonContainer.getChild(index);
					if (!currentNode.is().xl()) {
						return getNotOnlyXlCase();
					}
				}
				return handleXlCase(true);
			} else {
				return getNotOnlyXlCase();
			}
		}

		// Inside an xl container, the visitor skips the container only for a non-empty range with
		// no li child; a collapsed range or one holding an li keeps it counted.
		boolean ignoreContainer = startOffset < endOffset;
		for (int index = startOffset; index < endOffset; index++) {
			HtmlNode currentNode = commonContainer.getChild(index);
			if (currentNode.is().li()) {
				ignoreContainer = false;
				break;
			}
		}
		return handleXlCase(ignoreContainer);
	}

	private ListCase handleXlCase(boolean ignoreContainer) {
		VisitorImpl visitor = new VisitorImpl(ignoreContainer);
		new HtmlRangeTreeIterator(getSelectionRange()).visit(visitor);
		// Both kinds give mixed, ol alone gives only-ol, and ul alone or neither gives only-ul.
		if (visitor.hasOrderedListItem) {
			return visitor.hasUnOrderedListItem ? getMixedXlCase() : getOnlyOlCase();
		} else {
			return getOnlyUlCase();
		}
	}
}
