/*
 * Classifies editor DOM nodes. HEADING covers nodes accepted by
 * ModuleHomeMacroUtil.isHeadingWIorNewHeadingWINode, and every other node maps to null.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Node;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum EditorNodeKind {
	HEADING;
	
	public static Set<EditorNodeKind> kinds(EditorNodeKind ... kinds) {
		Set<EditorNodeKind> set = new HashSet<EditorNodeKind>();
		for (EditorNodeKind kind: kinds) {
			set.add(kind);
		}
		return set;
	}
	
	public static EditorNodeKind getKind(Node node) {
		if (ModuleHomeMacroUtil.isHeadingWIorNewHeadingWINode(node)) {
			return HEADING;
		}
		return null;
	}
	
	public static Set<EditorNodeKind> getKinds(List<Node> nodes) {
		// Unclassified nodes add null, so the set can hold null next to HEADING. Duplicates
		// collapse, and an empty list gives an empty set.
		Set<EditorNodeKind> kinds = new HashSet<EditorNodeKind>();
		for (Node node: nodes) {
			kinds.add(getKind(node));
		}
		return kinds;
	}
}
