/*
 * Renders HTML nodes as plain debug text into a StringBuilder. An element prints as its tag name,
 * with its attributes when asked. A text node prints as its parent's tag name followed by Text,
 * and optionally its data. A whole subtree prints as nested bracketed blocks: printTree recurses
 * over the children and indents each level two more spaces, and toStringTree builds the final
 * string.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HtmlNodePrinter {
	private HtmlNodePrinter() {
		// prevent instantiated
	}

	public static void printNode(@NotNull HtmlNode node, @NotNull StringBuilder result, boolean withParams) {
		// Nodes that are neither HtmlElement nor HtmlText append nothing.
		if (node instanceof HtmlElement) {
			printElement((HtmlElement) node, result, withParams);
		} else if (node instanceof HtmlText) {
			printText((HtmlText) node, result, withParams);
		}
	}

	public static void printText(@NotNull HtmlText node, @NotNull StringBuilder result, boolean withParams) {
		// Text is labelled by its parent's tag name, e.g. parent tag name p and data hi give
		// pText: hi, or Text: hi when there is no parent.
		HtmlNode parent = node.getParent();
		if (parent != null) {
			result.append(parent.getTagName());
		}
		result.append("Text");
		if (withParams) {
			result.append(": ").append(node.getData());
		}
	}

	public static void printElement(@NotNull HtmlElement node, @NotNull StringBuilder result, boolean withParams) {
		result.append(node.getTagName());
		if (withParams && (node instanceof HtmlElementWithAttributes)) {
			((HtmlElementWithAttributes) node).printAttributes(result);
		}
	}

	public static void printTree(@NotNull HtmlElement node, @NotNull StringBuilder result, boolean withParams) {
		printTree(node, result, withParams, 0);
	}

	public static void printTree(@NotNull HtmlElement node, @NotNull StringBuilder result, boolean withParams, int intend) {
		String spaces = printSpaces(intend);
		String spaces2 = printSpaces(intend + 2);
		result.append(spaces);
		// Element lines always pass true here, so withParams only affects the text lines.
		printElement(node, result, true);
		result.append("[\n");
		// Trace at intend 0 for a div holding text x and an empty span: div[, then two spaces and
		// divText: x, then span[ and ] each indented two spaces, then ].
		for (HtmlNode child : node.getChildNodes()) {
			if (child instanceof HtmlElement) {
				printTree((HtmlElement) child, result, withParams, intend + 2);
			} else if (child instanceof HtmlText) {
				result.append(spaces2);
				printText((HtmlText) child, result, withParams);
				result.append("\n");
			}
		}
		result.append(spaces).append("]\n");
	}

	/**
	 * Builds a run of count spaces; a count of zero or less gives an empty string.
	 */
	public static String printSpaces(int count) {
		StringBuilder sbSpaces = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sbSpaces.append(" ");
		}
		return sbSpaces.toString();
	}

	@NotNull
	public static String toStringTree(@Nullable HtmlNode node, boolean withParams) {
		StringBuilder result = new StringBuilder();
		if (node instanceof HtmlElement) {
			printTree((HtmlElement) node, result, withParams);
		} else if (node instanceof HtmlText) {
			printText((HtmlText) node, result, withParams);
		}
		return result.toString();
	}
}
