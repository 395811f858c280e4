/*
 * Wraps a single DOM text node whose content can be changed; render writes the node's current text
 * through the builder.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Text;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

/**
 * Text node.
 * 
 * @deprecated
 */
@Deprecated
public class JText extends HTMLJsWidget {

	private Text textNode;

	/**
	 * Constructor.
	 * 
	 * @param text
	 *            text
	 */
	public JText(String text) {
		this.textNode = Document.get().createTextNode(text);
	}

	@Override
	public Node getJDOM() {
		return this.textNode;
	}

	/**
	 * Sets text.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.textNode.setData(text);
	}

	@Override
	public void render(IHTMLJsBuilder builder) {
		// Reads the live node, so text set by setText before render is what gets written.
		builder.appendText(this.textNode.getData());
	}

}
