/*
 * Handles a horizontal rule written "----", which the parser sees as two "--" tokens; it renders
 * as <hr> and is written back as "----".
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiHR extends WikiNode {
    public static final String WIKI_HR = "----";

    public static boolean isHRStart(WikiParser wikiParser) {
        String lastToken = wikiParser.getLastToken();
        if ("--".equals(lastToken) && "--".equals(wikiParser.peekFutureToken())) {
            return true;
        }
        return false;
    }

    @Override
    public void buildWiki(IWikiBuilder wikiBuilder) {
        // Where the node may hold new lines, the rule gets its own line: a line break before it,
        // trailing spaces dropped and a newline after.
        if (canContainNewLines()) {
            wikiBuilder.forceStartOfLine(true);
        }
        wikiBuilder.append(WIKI_HR);
        if (canContainNewLines()) {
            wikiBuilder.removeEndingSpaces();
            wikiBuilder.append('\n');
        }
    }

    @Override
    public boolean isBlockNode() {
        return true;
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        htmlBuilder.appendHTML("<hr>");
    }
}
