/*
 * Renders a block that wraps its child items in <ol> when ordered and <ul> otherwise. Its own wiki
 * markup is only its children's markup, because each list item rebuilds its marker prefix from its
 * ancestor lists.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiList extends WikiNode {

    protected boolean ordered;

    public WikiList() {
    }

    public WikiList(boolean ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered;
    }

    @Override
    public void buildWiki(IWikiBuilder builder) {
        buildWikiForChildren(builder);
    }

    @Override
    public void render(IHTMLBuilder builder) {
        if (ordered) {
            builder.appendHTML("<ol>"); //$NON-NLS-1$
        } else {
            builder.appendHTML("<ul>"); //$NON-NLS-1$
        }
        renderChildren(builder);
        if (ordered) {
            builder.appendHTML("</ol>"); //$NON-NLS-1$
        } else {
            builder.appendHTML("</ul>"); //$NON-NLS-1$
        }
    }

    @Override
    public boolean isBlockNode() {
        return true;
    }
}
