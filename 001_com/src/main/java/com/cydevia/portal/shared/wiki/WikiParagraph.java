/*
 * Paragraph block whose only state, singleEnterEnd, records whether it ended on a single newline
 * or a blank line. The flag is set by the parsing code, by a terminating token, or from edit-ID
 * parameters, and it decides the ending written back to wiki markup. As a block node that is not a
 * paragraph container, it is closed and its container re-reads the token when a heading, list item
 * or rule starts inside it.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WikiParagraph extends WikiNode {

	public static final String NODE_NAME = "paragraph";
	private static final String PARAM_NAME = "singleEnterEnd";

	protected boolean singleEnterEnd;

	public WikiParagraph() {
	}

	/**
	 * Only the exact string "true" sets the flag; null params leave it false.
	 */
	public WikiParagraph(Map<String, String> params) {
		this();
		if (params != null) {
			singleEnterEnd = "true".equals(params.get(PARAM_NAME));
		}
	}

	public void setSingleEnterEnd(boolean singleEnterEnd) {
		this.singleEnterEnd = singleEnterEnd;
	}

	@Override
	public void render(IHTMLBuilder builder) {
		String idParamStr = null;
		// The flag goes into the element's ID parameters only when true, so missing parameters
		// read back as false.
		if (singleEnterEnd) {
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put(PARAM_NAME, singleEnterEnd + "");
			idParamStr = WikiEditHelper.createIDParamStr(builder, NODE_NAME, params);
		}
		builder.appendElementStart("p", NODE_NAME, "margin: 8px 0px 8px 0px;", idParamStr);
		renderContent(builder);
		builder.appendHTML("</p>");
	}

	public static boolean isParagraphHTMLNode(String nodeName) {
		return "p".equals(nodeName);
	}

	/**
	 * Where newlines are allowed, trailing spaces are removed and a single or double newline is
	 * written; otherwise the ending becomes one " \\" marker, or two separated by a space.
	 */
	@Override
	public void buildWiki(IWikiBuilder builder) {
		buildWikiForChildren(builder);
		if (canContainNewLines()) {
			builder.removeEndingSpaces();
			if (singleEnterEnd) {
				builder.append("\n");
			} else {
				builder.append("\n\n");
			}
		} else {
			if (singleEnterEnd) {
				builder.append(" \\\\");
			} else {
				builder.append(" \\\\ \\\\");
			}
		}
	}

	/**
	 * A single newline gives a single-newline ending; any other token gives a blank-line ending.
	 */
	@Override
	protected void handleTerminationToken(String token) {
		singleEnterEnd = "\n".equals(token);
	}

	@Override
	public boolean isBlockNode() {
		return true;
	}
}
