/*
 * Carries an HTML comment "<!-- ... -->" through the wiki unchanged: parse captures the text
 * between the markers, buildWiki writes the markers back around it, and render writes it as raw
 * HTML.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiCommentHTML extends WikiNode {
    private static final String COMMENT_END = "-->";

    protected String text;

    public String getText() {
        return text;
    }

    public static boolean isCommentStart(WikiParser wikiParser) {
        String token = wikiParser.getLastToken();
        String futureToken = wikiParser.peekFutureToken();
        // The parser splits the opener, so "<!" must be the current token and "--" the next one.
        if ("<!".equals(token) && "--".equals(futureToken)) {
            return true;
        }
        return false;
    }

    @Override
    public int parse(WikiParser wikiParser) {
        wikiParser.nextToken(); // skip over -- that we already know is there
        // Reads up to "-->" and then skips the marker itself, leaving the parser after the
        // comment.
        text = wikiParser.getTextTill(COMMENT_END);
        wikiParser.skip(COMMENT_END);
        return 1;
    }

    public void buildWiki(IWikiBuilder wikiBuilder) {
        wikiBuilder.append("<!--");
        wikiBuilder.append(text);
        wikiBuilder.append("-->");
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        htmlBuilder.appendHTML("<!--");
        htmlBuilder.appendHTML(text);
        htmlBuilder.appendHTML("-->");
    }

    @Override
    public boolean canContainNewLines() {
        return true;
    }
}
