/*
 * Moves the caret to the start or end of a top-level node, to a neighbouring top-level node, or
 * before the enclosing list. Each public entry point runs a private Impl method inside
 * executeIgnoringDOMModificationEvents. It returns the RangyRange produced by
 * helper.moveCursorToElement, or null when there is no target. Headings take the WI/heading path,
 * and other elements go straight to the helper.
 */
package com.cydevia.portal.js.editors.richtext;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.gwt.RangyRange;
import com.cydevia.alm.ui.shared.Closure;

public class CursorMover extends CursorDelegate {

	public CursorMover(JSRichTextEditor editor) {
		super(editor);
	}

	public RangyRange moveToPreviousTopLevelNode(final Node node) {
		return moveToPreviousOrNextTopLevelNode(node, true);
	}

	public RangyRange moveToNextTopLevelNode(final Node node) {
		return moveToPreviousOrNextTopLevelNode(node, false);
	}

	public RangyRange moveToPreviousOrNextTopLevelNode(final Node node,
			final boolean previous) {
		return executeIgnoringDOMModificationEvents(new Closure<RangyRange>() {

			@Override
			public RangyRange execute() {
				return moveToPreviousOrNextTopLevelNodeImpl(node, previous);
			}
		});
	}

	/**
	 * The caret lands on the edge facing the original node. Moving to the previous sibling puts it
	 * at that sibling's end (start=false), and moving to the next sibling puts it at that
	 * sibling's start. A missing sibling gives null.
	 */
	private RangyRange moveToPreviousOrNextTopLevelNodeImpl(Node node,
			boolean previous) {

		Node sibbling = ModuleHomeMacroUtil.getSiblingElementOrTextNode(node,
				previous);
		if (sibbling == null) {
			return null;
		}

		return moveToTopLevelNode(sibbling, !previous);
	}

	public RangyRange moveToTopLevelNode(final Node node,
			final boolean start) {
		return executeIgnoringDOMModificationEvents(new Closure<RangyRange>() {

			@Override
			public RangyRange execute() {
				return moveToTopLevelNodeImpl(node, start);
			}
		});
	}

	/**
	 * Headings are tested before the generic element case because Element.as is applied to them
	 * too. Null input and non-element nodes yield null.
	 */
	private RangyRange moveToTopLevelNodeImpl(Node node,
			boolean start) {

		if (node == null) {
			return null;
		}

		if (ModuleHomeMacroUtil.isHeadingWIorNewHeadingWINode(node)) {
			return moveToWIOrHeading(Element.as(node), start);
		}

		if (Element.is(node)) {
			return helper.moveCursorToElement(Element.as(node), start);
		}

		return null;
	}

	public RangyRange moveToWIOrHeading(final Element element,
			final boolean start) {

		if (start) {
			return moveToStartOfWIOrHeading(element);
		} else {
			return moveToEndOfWIOrHeading(element);
		}
	}

	public RangyRange moveToStartOfWIOrHeading(final Element element) {
		return executeIgnoringDOMModificationEvents(new Closure<RangyRange>() {

			@Override
			public RangyRange execute() {
				return moveToStartOfWIOrHeadingImpl(element);
			}
		});
	}

	private RangyRange moveToStartOfWIOrHeadingImpl(Element element) {
		return helper.moveCursorToElement(element, true);
	}

	public RangyRange moveToEndOfWIOrHeading(final Element element) {
		return executeIgnoringDOMModificationEvents(new Closure<RangyRange>() {

			@Override
			public RangyRange execute() {
				return moveToEndOfWIOrHeadingImpl(element);
			}
		});
	}

	private RangyRange moveToEndOfWIOrHeadingImpl(Element element) {
		return helper.moveCursorToElement(element, false);
	}

	/**
	 * Creates a span with a fixed id in the given document; the span is not attached to the
	 * document yet.
	 */
	protected static Element createTempSpan(Document doc) {
		Element span = doc.createSpanElement();
		span.setId("cydevia temporary element");
		return span;
	}

	public void moveToElementBeforeList() {
		executeIgnoringDOMModificationEvents(new Closure<Void>() {

			@Override
			public Void execute() {
				moveToElementBeforeListImpl();
				return null;
			}
		});
	}

	/**
	 * Climbs from the selection's parent node to the nearest ol or ul. It keeps climbing while
	 * that list has no previous sibling, then puts the cursor before the sibling it found.
	 * Example: for an ol that is the first child of an li, node moves up to the li and the li's
	 * previous sibling is used. Climbing stops there because li is not a list.
	 */
	private void moveToElementBeforeListImpl() {

		// name any node not just element
		Node node = helper.getSelectionParentNode();

		while (!"ol".equalsIgnoreCase(node.getNodeName())
				&& !"ul".equalsIgnoreCase(node.getNodeName())) {
			node = node.getParentNode();
		}

		Node sibling = node.getPreviousSibling();

		while (sibling == null
				&& ("ul".equalsIgnoreCase(node.getNodeName()) || "ol".equalsIgnoreCase(node.getNodeName()))) {
			node = node.getParentNode();
			sibling = node.getPreviousSibling();
		}

		helper.moveCursorBeforeNode(sibling);
	}
}
