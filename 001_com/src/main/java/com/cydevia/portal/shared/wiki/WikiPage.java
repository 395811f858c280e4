/*
 * Root of a parsed wiki page, holding the project, scope and page name it belongs to. It takes
 * block and paragraph content, allows newlines, and stops the upward search for terminating nodes.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiPage extends WikiNode {

	public String projectId;
	public String scope;
	public String pageName;

	public String getProjectId() {
		return projectId;
	}

	public String getScope() {
		return scope;
	}

	public String getPageName() {
		return pageName;
	}

	@Override
	public boolean ignoreParentTerminationTokens() {
		return true;
	}

	@Override
	public void render(IHTMLBuilder builder) {
		renderContent(builder);
		appendEmptyParagraphForEdit(builder);
	}

	@Override
	public void buildWiki(IWikiBuilder builder) {
		buildWikiForChildren(builder);
	}
	
	@Override
	public boolean isBlockNodeContainer() {
		return true;
	}

	@Override
	public boolean isParagraphContainer() {
		return true;
	}

	@Override
	public boolean canContainNewLines() {
		return true;
	}

	/**
	 * In edit mode an empty paragraph follows the content, with a <br> inside when the builder
	 * reports isFF.
	 */
	public static void appendEmptyParagraphForEdit(IHTMLBuilder builder) {
		if (builder.isForEdit()) {
			builder.appendElementStart("p", WikiParagraph.NODE_NAME, null, null);
			if (builder.isFF()) {
				builder.appendHTML("<br>");
			}
			builder.appendHTML("</p>");
		}
	}

}
