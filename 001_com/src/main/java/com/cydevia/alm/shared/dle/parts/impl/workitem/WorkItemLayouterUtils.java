/*
 * Static helpers for the end of a work item layout. One walks backward past trailing
 * ignored-whitespace siblings, and the other classifies br elements and empty or whitespace-only
 * nodes as ignorable.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.util.HtmlUtils;

import org.jetbrains.annotations.NotNull;

public class WorkItemLayouterUtils {
	
	private WorkItemLayouterUtils() {
	}

	@NotNull
	public static HtmlNode skipIgnoredWhiteSpaceNodesAtEnd(@NotNull HtmlNode lastChildNode) {
		// Steps to previous siblings while the node is ignored whitespace. If every earlier
		// sibling is whitespace too, the first sibling is returned, never null.
		while (HtmlUtils.isOnlyIgnoredWhiteSpaceNode(lastChildNode)) {
			HtmlNode previousSibling = lastChildNode.getPreviousSibling();
			if (previousSibling == null) {
				// do not return null for lastNode because the caller believes
				// the lastNode is not null
				break;
			} else {
				lastChildNode = previousSibling;
			}
		}
		return lastChildNode;
	}

	public static boolean isIgnoredNode(@NotNull HtmlNode node) {
		if (node.is().br()) {
			return true;
		} else {
			return HtmlUtils.isEmptyOrOnlyWhitespaceNode(node);
		}
	}

}
