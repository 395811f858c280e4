/*
 * Decides how a keydown event acts on the current rich-text selection. Tab moves the caret between
 * cells of one table. Enter, backspace and delete are routed by the nearest enclosing special
 * element (list item, table cell or other table part) found by findAncestorSpecialElement.
 * Subclasses perform the actual edits (row insertion, new lines, merges, setting the selection)
 * through the abstract methods, while this base only picks which one runs and reports whether the
 * event was consumed. Each instance reads only the event and range given to its constructor.
 * handle, moveToNextCell and handleInsideCaptionParagraph are separate entry points that callers
 * invoke themselves.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.ModelNodeSelector;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextCaptionParagraph;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class KeyDownHandlerBase {
	@NotNull
	protected final SharedEvent event;
	@NotNull
	protected final HtmlRange selectedRange;
	protected final boolean backspace;
	protected final boolean delete;

	public KeyDownHandlerBase(@NotNull SharedEvent event, @NotNull HtmlRange selectedRange) {
		this.event = event;
		this.selectedRange = selectedRange;
		// The key flags are read once here, so every later check uses the key state of the
		// constructing event.
		this.backspace = event.isKey().backspace();
		this.delete = event.isKey().delete();
	}

	/**
	 * Returns the nearest table cell around the range start, but only for a tab key; any other
	 * key, or no enclosing cell, yields null.
	 */
	private HtmlNode getCellForTabMove() {
		if (event.isKey().tab()) {
			final HtmlNode container = selectedRange.getStart().getContainer();
			final HtmlNode possibleCell = container.findAncestor(HtmlUtils.TABLE_CELL_SELECTOR);

			if (possibleCell != null) {
				return possibleCell;
			}
		}

		return null;
	}

	/**
	 * Returns false only when the key is not tab or the caret is outside a cell; otherwise the tab
	 * is consumed. Shift alone reverses the direction.
	 */
	public boolean moveToNextCell(final CommonEventContextBase context, final boolean isEditable) {
		final HtmlNode possibleCell = getCellForTabMove();
		if (possibleCell != null) {
			final boolean reverse = event.metaKeys().isShiftOnly();
			HtmlNode nextCell = reverse ? possibleCell.getPreviousInTree(HtmlUtils.TABLE_CELL_SELECTOR)
					: possibleCell.getNextInTree(HtmlUtils.TABLE_CELL_SELECTOR);

			if (nextCell != null) {
				final HtmlNode possibleCellTable = possibleCell.findAncestor(HtmlUtils.TABLE_SELECTOR);
				final HtmlNode nextCellTable = nextCell.findAncestor(HtmlUtils.TABLE_SELECTOR);

				// getNextInTree can step out of the current table into another one, so a target
				// whose nearest table differs is treated as no target.
				if (!ObjectUtils.areEqual(possibleCellTable, nextCellTable)) {
					nextCell = null;
				}
			}

			if (nextCell != null && (nextCell.is().td() || nextCell.is().th())) {
				final String innerText = ((HtmlElement) nextCell).getInnerText();
				// A cell with content gets its whole contents selected; the branches below replace
				// this only for empty cells.
				HtmlRange siblingRange = HtmlRange.createForNodeContents(nextCell);
				final HtmlNode firstChild = nextCell.getFirstChild();
				// A cell counts as empty when its text is whitespace only or its inner HTML is
				// exactly one zero-width space.
				boolean isEmpty = innerText.trim().isEmpty()
						|| "\u200B".equals(((HtmlElement) nextCell).getInnerHtml());

				if (isEmpty && firstChild != null && firstChild.is().br()) {
					// cell contains only br tag
					// we need to place cursor before br tag
					siblingRange = HtmlRange.createForNode(firstChild).collapse(true);
				} else if (isEmpty){
					// cell contains nothing
					siblingRange = siblingRange.collapse(false);
				}
				setSelection(siblingRange, context);
			} else if (!reverse && isEditable) {
				insertNewRowInTable();

				return moveToNextCell(context, isEditable);
			}

			return true;
		}

		return false;
	}

	protected abstract void insertNewRowInTable();

	/**
	 * @return true if event is handled.
	 */
	public boolean handle() {
		// A collapsed range is judged by the caret container. An expanded range is checked, in
		// order, for an end inside a non-cell table part or xl, for ends under different special
		// elements, and then by its common ancestor. Once a special element is found, its
		// handler's result is returned directly and handleOutsideSpecialElements is not called.
		if (selectedRange.isCollapsed()) {
			HtmlElement element = findAncestorSpecialElement(selectedRange.getStart().getContainer());
			if (element != null) {
				return handleInsideSpecialElement(element);
			}
		} else {
			// check if any of range ancestors is special element to handle delete
			if (rangeInIntermediateElements()) {
				// The event is consumed without any edit, so the key has no effect there.
				return true;
			}

			if (rangeSpansDifferentSpecialElements()) {
				// Any key reaching this point returns true, but only delete and backspace trigger
				// the shrinker; other keys are swallowed.
				mergeIfNeededAndDelete();
				return true;
			}

			final HtmlNode ancestorContainer = selectedRange.analyze().getCommonAncestorContainer();
			HtmlElement element = findAncestorSpecialElement(ancestorContainer);

			if (element != null) {
				return handleInsideSpecialElement(element);
			}
		}

		return handleOutsideSpecialElements();
	}

	private boolean rangeInIntermediateElements() {
		if (inIntermediateElements(selectedRange.getStart().getContainer()) || inIntermediateElements(selectedRange.getEnd().getContainer())) {
			return true;
		}

		return false;
	}

	/**
	 * True when the nearest special ancestor is neither accepted by CellUtils.isTableCellElement
	 * nor an li, for example an xl element or a table part other than a cell.
	 */
	private boolean inIntermediateElements(@NotNull final HtmlNode node) {
		HtmlElement parent = findAncestorSpecialElement(node);
		if (parent != null && !CellUtils.isTableCellElement(parent) && !parent.is().li()) {
			return true;
		}

		return false;
	}

	private void mergeIfNeededAndDelete() {
		if (event.isKey().delete() || event.isKey().backspace()) {
			final CellElementShrinker actionHandler = createCellElementShrinker();
			actionHandler.handleDelete();
		}
	}

	protected abstract CellElementShrinker createCellElementShrinker();

	protected abstract void setSelection(final HtmlRange range, final CommonEventContextBase context);

	/**
	 * Handle operations on selection which is outside special elements.
	 * @return true if event is handled.
	 */
	protected abstract boolean handleOutsideSpecialElements();

	private boolean rangeSpansDifferentSpecialElements() {
		final HtmlElement startSpecialElement = findAncestorSpecialElement(selectedRange.getStart().getContainer());
		final HtmlElement endSpecialElement = findAncestorSpecialElement(selectedRange.getEnd().getContainer());
		// Reference comparison: one end inside a special element and the other outside (null) also
		// counts as different.
		if (startSpecialElement != endSpecialElement) {
			return true;
		}

		return false;
	}

	/**
	 * @param element {@link #findAncestorSpecialElement(HtmlNode) special element}
	 * @return true if event is handled.
	 */
	private boolean handleInsideSpecialElement(final @NotNull HtmlElement element) {
		final HtmlTag tag = element.getTag();
		if (tag == null) { // text node has no tag
			return false;
		}

		switch (tag) {
			case th:
			case td:
				return handleInsideTableCell(element);

			case li:
				return handleInsideListItem(element);

			default:
				return true; // unknown event handled means ignore event
		}
	}

	/**
	 * @param listItem list item element
	 * @return true if event was handled
	 */
	private boolean handleInsideListItem(final @NotNull HtmlElement listItem) {
		// Plain enter uses handleEnterInListItem and shift+enter inserts a line break. Enter with
		// any other modifier does nothing but is still reported as handled.
		if (event.isKey().enter()) {
			if (event.metaKeys().isNone()) {
				handleEnterInListItem(listItem);
			} else if (event.metaKeys().isShiftOnly()) {
				insertNewLine();
			}
			return true;
		} else if (selectedRange.isCollapsed()) {
			return handleBackspaceOrDeleteInListItemOrTableCell(listItem);
		}

		return false;
	}

	protected abstract void handleEnterInListItem(final @NotNull HtmlElement listItem);

	protected abstract void insertNewLine();

	/**
	 * Acts only when the caret is at the content boundary. For backspace that means not after the
	 * content start; for delete, not before the content end. Because && binds tighter than ||,
	 * each key is paired with its own boundary. Once the boundary is hit the event is reported
	 * handled, whatever the merge returns.
	 */
	private boolean handleBackspaceOrDeleteInListItemOrTableCell(@NotNull final HtmlElement element) {
		if (backspace || delete) {
			final HtmlRange contentRange = HtmlRange.createForNodeContents(element)
					.shrinkBoundariesToContent(true, false);
			final HtmlRangePoint cursorPoint = selectedRange.getStart();

			if (backspace && !cursorPoint.isAfter(contentRange.getStart())
					|| delete && !cursorPoint.isBefore(contentRange.getEnd())) {

				if (element.is().li()) {
					mergeListItems(element, backspace);
				} else {
					handleOutsideSpecialElements();
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * Merge list item with neighbor one or handle inner list items on border.
	 * @param listItem list item which needs merge
	 * @param previous {@link #backspace}
	 * @return true if event is handled
	 */
	private boolean mergeListItems(@NotNull final HtmlElement listItem, final boolean previous) {
		// Assumes every list item handled here sits inside a list element.
		final HtmlElement parentListElement = ObjectUtils.notNull(ListUtils.findParentListElement(listItem));
		// Passing !previous makes the search go backward for backspace and forward for delete, so
		// this holds the neighbour in the key's direction.
		final HtmlElement previousListItem = CellUtils.findNextListItem(parentListElement, listItem, !previous);

		if (previousListItem != null) {
			// The argument order keeps document order: the earlier item is always passed first.
			if (previous) {
				mergeListItemsImpl(parentListElement, previousListItem, listItem);
			} else {
				mergeListItemsImpl(parentListElement, listItem, previousListItem);
			}

			return true;
		}

		// Fallbacks in order: merge with a neighbouring list, then the overridable border
		// handling.
		if (mergeParentListItems(listItem, previous)) {
			return true;
		}

		return mergeOrRemoveFirstListItem(listItem, previous);
	}

	/**
	 * Handle a list item that has no neighbor to merge with.
	 * @param listItem list item on border
	 * @param previous {@link #backspace}
	 * @return true if event is handled
	 */
	protected boolean mergeOrRemoveFirstListItem(@NotNull final HtmlElement listItem, final boolean previous) {
		return handleOutsideSpecialElements();
	}

	/**
	 * Merge two list of list items on border.
	 * @param listItem list item on border
	 * @param previous {@link #backspace}
	 * @return true if event is handled
	 */
	private boolean mergeParentListItems(@NotNull final HtmlElement listItem, final boolean previous) {
		// Whitespace-only siblings are skipped before stepping into the neighbouring node, so
		// formatting text between two lists does not block the merge. Lists are merged only when
		// both share the same nearest table cell, or both have none.
		final HtmlElement parentList = listItem.getParent();
		if (parentList != null) {
			HtmlNode node = parentList;
			node = skipToLastIgnoredSibblingNode(node, previous);
			final HtmlNode neighbourNode = previous ? node.getPreviousInTree() : node.getNextInTree();
			if (neighbourNode != null) {
				final HtmlNode parentListOfNeighbourNode = neighbourNode.findAncestor(new HtmlNodeSelectorTag(HtmlTag.ol, HtmlTag.ul));
				if (parentListOfNeighbourNode != null) {
					if (parentList.findAncestor(HtmlUtils.TABLE_CELL_SELECTOR) == parentListOfNeighbourNode
							.findAncestor(HtmlUtils.TABLE_CELL_SELECTOR)) {
						if (previous) {
							// Backspace moves this list's items into the preceding list.
							mergeListsImpl(parentListOfNeighbourNode.asElement(), parentList);
							return true;
						} else if (!parentListOfNeighbourNode.isOrHasDescendant(parentList)){
							mergeListsImpl(parentList, parentListOfNeighbourNode.asElement());
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	@NotNull
	private HtmlNode skipToLastIgnoredSibblingNode(@NotNull final HtmlNode node, final boolean previous) {
		HtmlNode currentNode = node;
		HtmlNode sibling = previous ? currentNode.getPreviousSibling() : currentNode.getNextSibling();
		while (sibling != null && HtmlUtils.isOnlyIgnoredWhiteSpaceNode(sibling)) {
			currentNode = sibling;
			sibling = previous ? currentNode.getPreviousSibling() : currentNode.getNextSibling();
		}

		return currentNode;
	}

	protected abstract void mergeListItemsImpl(@NotNull final HtmlElement listElement, @NotNull final HtmlElement firstItem, @NotNull HtmlElement secondItem);

	protected abstract void mergeListsImpl(@NotNull final HtmlElement targetList, @NotNull final HtmlElement sourceList);

	private boolean handleInsideTableCell(@NotNull final HtmlElement tableCell) {
		if (event.isKey().enter()) {
			return handleEnterInTableCell();
		} else if (selectedRange.isCollapsed()) {
			return handleBackspaceOrDeleteInListItemOrTableCell(tableCell);
		}

		return false;
	}

	/**
	 * @return true if {@link SharedEvent} was processed.
	 */
	protected boolean handleEnterInTableCell() {
		// Plain and shift+enter both insert a line break; enter with other modifiers is consumed
		// without change.
		if (event.metaKeys().isNone() || event.metaKeys().isShiftOnly()) {
			insertNewLine();
		}

		return true;
	}

	/**
	 * Special handling for enter in caption paragraphs.
	 * Be aware that this method also handles cases when the focus is inside table cell, list item or any other element.
	 * @return true if the event was handled
	 */
	protected boolean handleInsideCaptionParagraph() {
		// Only a collapsed enter inside a caption paragraph is handled; false lets the caller
		// continue with its other handling.
		if (event.isKey().enter() && selectedRange.isCollapsed()) {
			final HtmlElement captionParagraph = (HtmlElement) selectedRange.getStart().getContainer().findAncestor(new ModelNodeSelector<HtmlNode>(){
				@Override
				public boolean matches(@NotNull final HtmlNode node) {
					return RichTextCaptionParagraph.is(node);
				}
			});

			if (captionParagraph != null) {
				if(handleInsideParagraph(captionParagraph)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean handleInsideParagraph(@NotNull final HtmlElement element) {
		final boolean cursorAtEndOfParagraph = checkCursorIsAtEndOfCaptionParagraph(element);

		if (cursorAtEndOfParagraph) {
			// At the end of the paragraph the new line is inserted right after the paragraph
			// element, with paragraph splitting requested.
			insertNewLineImpl(true, HtmlRange.createAfterNode(element));
			return true;
		}

		return false;
	}

	private boolean checkCursorIsAtEndOfCaptionParagraph(@NotNull final HtmlElement element) {
		// Copies everything from the caret to the end of the paragraph content into a new div that
		// is not appended here, tidies it with RichTextFragment.cleanUp, and treats the caret as
		// at the end when only whitespace remains.
		final HtmlRangePoint end = HtmlRange.createForNodeContents(element).shrinkBoundariesToContent(true, false).getEnd();
		final ReadOnlyStrictList<HtmlNode> cloneContents = HtmlRange.atPoint(selectedRange.getStart()).atPoint(end).execute().cloneContents();

		final HtmlElement container = end.getContainer().createNewElement().div();
		for (final HtmlNode node : cloneContents) {
			container.appendChild(node);
		}
		final RichTextFragment richTextFragment = new RichTextFragment(new RichTextNodeFactory(container), new SimpleRichTextChildNodesProxy(container));
		richTextFragment.cleanUp();

		return HtmlUtils.containsOnlyWhiteSpace(container);
	}

	/**
	 * @param splitParagraph indicates paragraph splitting
	 * @param range optional insert range, can be null
	 */
	protected abstract void insertNewLineImpl(final boolean splitParagraph, @Nullable final HtmlRange range);

	@Nullable
	public static HtmlElement findAncestorSpecialElement(@NotNull final HtmlNode node) {
		return (HtmlElement) node.findAncestor(new ModelNodeSelector<HtmlNode>() {

			@Override
			public boolean matches(@NotNull final HtmlNode node) {
				return isSpecialElement(node);
			}
		});
	}

	private static boolean isSpecialElement(@NotNull final HtmlNode node) {
		if (node.is().xl() || CellUtils.isCellElement(node) || CellUtils.isTableNotCellElement(node)) {
			return true;
		}

		return false;
	}
}
