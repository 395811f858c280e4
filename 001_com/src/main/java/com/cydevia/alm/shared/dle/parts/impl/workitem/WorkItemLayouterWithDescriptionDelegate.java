/*
 * Manages a work item's description, which is the run of the layouter element's children strictly
 * between getNodeBeforeDescription and getNodeAfterDescription, or the element's start and end
 * where those are null. initContent, run through cleanUp, wraps that interval in the
 * RichTextFragment descriptionContent. append, moveContentToPart, pasting, first/last node
 * lookups, merge, overwrite and persist all use that field, so cleanUp must have run since the
 * last reset. Range, emptiness, derived-title and cursor-position checks read the live HTML
 * instead. The cursor fixes guarantee a caret inside the description, inserting two zero-width
 * spaces when it is empty.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.internal.InternalUpdatableWorkItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlText;
import com.cydevia.alm.shared.html.selection.CompareResult;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.RichTextMergeContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.clipboard.DlePasteContext;
import com.cydevia.alm.shared.rt.nodes.RichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.InternalRichTextNode;
import com.cydevia.alm.shared.rt.nodes.impl.IntervalRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.RichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.SimpleRichTextChildNodesProxy;
import com.cydevia.alm.shared.rt.nodes.impl.factory.RichTextNodeFactory;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextFragment;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextText;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.RichTextUtil;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemLayouterWithDescriptionDelegate {

	/**
	 * Derived titles longer than this are cut to this many characters, trimmed, and suffixed with
	 * "...".
	 */
	private static final int DERIVED_TITLE_MAX_LENGTH = 80;
	
	@NotNull
	private final WorkItemLayouterWithDescription layouter;
	
	/**
	 * Null before the first initContent and after reset; methods that dereference it throw
	 * NullPointerException in that state.
	 */
	private RichTextFragment descriptionContent;

	public WorkItemLayouterWithDescriptionDelegate(@NotNull WorkItemLayouterWithDescription layouter) {
		this.layouter = layouter;
	}
	
	public void cleanUp() {
		initContent();
		// The fragment is rebuilt from the current element before cleaning, so the cleanup covers
		// edits made since the previous call.
		descriptionContent.cleanUp();
	}
	
	private void initContent() {
		HtmlElement element = layouter.getElement();
		
		HtmlNode nodeBefore = layouter.getNodeBeforeDescription();
		HtmlNode nodeAfter = layouter.getNodeAfterDescription();

		RichTextChildNodesProxy childNodes;
		// A null nodeBefore means the description starts at the element's first child. The simple
		// proxy then spans all children, so a non-null nodeAfter without nodeBefore is rejected as
		// inconsistent.
		if (nodeBefore != null) {
			childNodes = new IntervalRichTextChildNodesProxy(element, nodeBefore, nodeAfter);
		} else { 
			if (nodeAfter != null) {
				throw new IllegalStateException("nodeBefore == null, but nodeAfter != null");
			}
			childNodes = new SimpleRichTextChildNodesProxy(element);
		}
		descriptionContent = new RichTextFragment(new RichTextNodeFactory(element), childNodes);
		if (!descriptionContent.hasChildNodes()) {
			//empty description must contain two three-bytes spaces to make others handlers understand
			//that the caret is inside description. Same zero width space were added in fixCursorWhenEmpty() method.
			descriptionContent.insertChild(0, new RichTextText(element.createNewTextNode("\u200B\u200B")));
		}

	}
	
	public void reset() {
		descriptionContent = null;
	}

	public final void append(@NotNull StrictList<RichTextNode> nodes) {
		descriptionContent.getChildNodes().addAll(nodes);
	}

	public void moveContentToPart(@NotNull EditablePart partToMoveTo, @NotNull UiContext uiContext) {
		descriptionContent.processForWorkItemUnmark(uiContext);
		partToMoveTo.append(new StrictListImpl<>(descriptionContent.getChildNodes()));
	}
	
	public void processForPasting(@NotNull DlePasteContext clipboardContext) {
		descriptionContent.processForPasting(clipboardContext);
	}
	
	
	@Nullable
	public HtmlNode getFirstDescriptionNode() {
		if (descriptionContent.hasChildNodes()) {
			// The cast assumes every child of the fragment is an InternalRichTextNode; any other
			// kind fails with ClassCastException.
			InternalRichTextNode child = (InternalRichTextNode) descriptionContent.getChild(0);
			return child.getHtmlNode();
		} else {
			return null;
		}
	}

	@Nullable
	public HtmlNode getLastDescriptionNode() {
		if (descriptionContent.hasChildNodes()) {
			InternalRichTextNode child = (InternalRichTextNode) descriptionContent.getChild(descriptionContent.getChildCount() - 1);
			return child.getHtmlNode();
		} else {
			return null;
		}
	}
	
	public boolean isCursorInsideDescription(@NotNull HtmlRangePoint cursor) {
		// The point counts as inside only when comparePoint returns SAME; points before or after
		// the description range give false.
		if (getDescriptionRange().analyze().comparePoint(cursor) == CompareResult.SAME) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCursorAtStartOfDescription(@NotNull HtmlRangePoint cursor) {
		// True when inside and not after the start of the range shrunk to its content, so a caret
		// sitting on a leading boundary before any content still counts as at start.
		if (isCursorInsideDescription(cursor)
				&& cursor.compare(getDescriptionRange().shrinkBoundariesToContent(true, true).getStart()) != CompareResult.AFTER) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isCursorAtEndOfDescription(@NotNull HtmlRangePoint cursor) {
		// Mirrors the start check: inside the range and not before the end of the range shrunk to
		// its content.
		if (isCursorInsideDescription(cursor)
				&& cursor.compare(getDescriptionRange().shrinkBoundariesToContent(true, true).getEnd()) != CompareResult.BEFORE) {
			return true;
		} else {
			return false;
		}
	}

	@NotNull
	public HtmlRangePoint fixCursorAtStartOfDescription() {
		// cleanUp rebuilds descriptionContent from the live element, so the first-node lookup
		// below sees current content.
		cleanUp();
		HtmlNode firstDescriptionNode = getFirstDescriptionNode();
		if (firstDescriptionNode == null) {
			return fixCursorWhenEmpty();
		} else {
			HtmlRangePoint startCursor = getDescriptionRange().shrinkBoundariesToContent(true, true).getStart();
			HtmlNode startContainerNode = startCursor.getContainer();
			// The shrunk start is kept only when it lies in a non-whitespace text node past offset
			// 0. Otherwise the position is recomputed from the first description node, with true
			// selecting its start.
			if (startContainerNode.isText() && !HtmlUtils.isOnlyIgnoredWhiteSpaceNode(startContainerNode) && !startCursor.isAtStart()) {
				return startCursor;
			} else {
				return HtmlUtils.fixCursorPosition(firstDescriptionNode, true);
			}
		}
	}
	
	@NotNull
	public HtmlRangePoint fixCursorAtEndOfDescription() {
		cleanUp();
		HtmlNode lastDescriptionNode = getLastDescriptionNode();
		
		if (lastDescriptionNode == null) {
			return fixCursorWhenEmpty();
		} else {
			HtmlRangePoint endCursor = getDescriptionRange().shrinkBoundariesToContent(true, true).getEnd();
			HtmlNode endContainerNode = endCursor.getContainer();
			
			// Inside a real text node, the shrunk end is kept unless it sits at the node's very
			// end, where it is recomputed from that text node. Whitespace or non-text containers
			// fall back to the last description node.
			if (endContainerNode.isText() && !HtmlUtils.isOnlyIgnoredWhiteSpaceNode(endContainerNode)) {
				if (endCursor.isAtEnd()) {
					return HtmlUtils.fixCursorPosition(endContainerNode, false);
				} else {
					return endCursor;
				}
			} else {
				return HtmlUtils.fixCursorPosition(lastDescriptionNode, false);
			}
		}
	}
	
	
	@NotNull
	public HtmlRangePoint fixCursorWhenEmpty() {
		HtmlElement element = layouter.getElement();
		//two three-bytes spaces should be placed to make cursor inside description
		HtmlText zeroWidthSpaceNode = element.createNewTextNode("\u200B\u200B");
		// Inserting before nodeAfter keeps the new text inside the description interval. With no
		// nodeAfter, the description runs to the element's end, so appending does the same.
		HtmlNode nextNode = layouter.getNodeAfterDescription();
		if (nextNode != null) {
			element.insertChildBefore(zeroWidthSpaceNode, nextNode);
		} else {
			element.appendChild(zeroWidthSpaceNode);
		}
		
		// Offset 1 places the caret between the two zero-width spaces, leaving one character on
		// each side.
		return new HtmlRangePoint(zeroWidthSpaceNode, 1);
	}
	
	@NotNull
	public HtmlRange getDescriptionRange() {
		HtmlElement element = layouter.getElement();
		HtmlNode nodeBefore = layouter.getNodeBeforeDescription();
		HtmlNode nodeAfter = layouter.getNodeAfterDescription();
		
		// Example: with nodeBefore set and nodeAfter null, the range runs from just after
		// nodeBefore to the end of the element.
		HtmlRange.Builder builder = nodeBefore != null ? 
				HtmlRange.after(nodeBefore) : HtmlRange.startOf(element);
		
		return nodeAfter != null ? builder.before(nodeAfter) :
			builder.endOf(element);
	}
	
	@NotNull
	public String getDerivedTitleFromDescription() {
		// The contents are cloned into a detached div, so inner text can be read without altering
		// the document.
		ReadOnlyStrictList<HtmlNode> descriptionNodes = getDescriptionRange().execute().cloneContents();
		HtmlElement wrapper = layouter.getElement().createNewElement().div();
		wrapper.getChildNodes().addAll(descriptionNodes);
		
		String text = HtmlUtils.convertSpecialSpacesAndNewLines(wrapper.getInnerText()).trim();
		
		// Example: a 100-character text is cut to 80 characters, trimmed, and given "...", so the
		// result is at most 83 characters.
		if (text.length() > DERIVED_TITLE_MAX_LENGTH) {
			text = text.substring(0, DERIVED_TITLE_MAX_LENGTH).trim() + "...";
		}
		
		return text;
	}
	
	/**
	 * Walks the same interval as getDescriptionRange sibling by sibling. br and empty or
	 * whitespace-only nodes are skipped, and any other node makes the description non-empty. An
	 * interval with no nodes counts as empty.
	 */
	public boolean isDescriptionEmpty() {
		HtmlNode node = layouter.getNodeBeforeDescription();
		if (node == null) {
			node = layouter.getElement().getFirstChild();
		} else {
			node = node.getNextSibling();
		}
		HtmlNode endNode = layouter.getNodeAfterDescription();
		
		// A null endNode lets the walk run to the element's last child.
		while (node != null && node != endNode) {
			if (WorkItemLayouterUtils.isIgnoredNode(node)) {
				node = node.getNextSibling();
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isMergeable(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouterWithDescriptionDelegate baseDelegate, 
			@NotNull WorkItemLayouterWithDescriptionDelegate serverDelegate) {
		// Compares this delegate's fragment with those of the base and server delegates; all three
		// must have descriptionContent set.
		return descriptionContent.isMergeable(mergeContext, baseDelegate.descriptionContent, serverDelegate.descriptionContent);
	}

	public void merge(@NotNull RichTextMergeContext mergeContext, @NotNull WorkItemLayouterWithDescriptionDelegate baseDelegate, 
			@NotNull WorkItemLayouterWithDescriptionDelegate clientDelegate) {
		descriptionContent.merge(mergeContext, baseDelegate.descriptionContent, clientDelegate.descriptionContent);
	}
	
	/**
	 * The fragment is rendered through RichTextUtil with the given context, and the resulting HTML
	 * becomes the work item's description.
	 */
	public void persistDescription(@NotNull InternalUpdatableWorkItem workItem, @NotNull RichTextRenderingContext context) {
		// The renderer will render it according to its rules
		workItem.setDescriptionHtml(RichTextUtil.renderFragment(context, descriptionContent));
	}
	
	public void processForWorkItemOverwrite(@NotNull DleWorkItemOverwriteContext overwriteContext) {
		descriptionContent.processForWorkItemOverwrite(overwriteContext);
	}

}
