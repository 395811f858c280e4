/*
 * Parses and renders headings written as "1", "1.1" and so on up to six levels, placed at the
 * start of a line and followed by a space. The level is half the marker length rounded up, the
 * content runs until a single or double newline, and doubleEnterEnd records which one ended it.
 * render emits h1 to h6, adding an id that keeps doubleEnterEnd only when it is true, and
 * buildWiki writes the marker, the content and the matching line breaks back.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WikiHeading extends WikiNode {
    public static final String NODE_NAME = "heading";

    /**
     * Id param name; it is only ever written with the value "true".
     */
    private static final String PARAM_NAME = "doubleEnterEnd";

    protected int level;

    /**
     * True when the heading was ended by "\n\n" rather than "\n", so the blank line after it is
     * kept when wiki text is rebuilt.
     */
    protected boolean doubleEnterEnd;

    public WikiHeading() {
        // nothing to do
    }

    public WikiHeading(String firstToken) {
        // "1.1.1" has length 5, giving (5 + 1) / 2 = 3.
        level = (firstToken.length() + 1) / 2;
    }

    public WikiHeading(int level) {
        this.level = level;
    }

    public WikiHeading(Map<String, String> params, String nodeName) {
        if (params != null) {
            doubleEnterEnd = "true".equals(params.get(PARAM_NAME));
        }
        // Drops the first character of the node name and parses the rest as the level; a
        // non-numeric rest throws NumberFormatException.
        String levelStr = nodeName.substring(1);
        level = Integer.parseInt(levelStr);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public static boolean isHeadingStart(WikiParser wikiParser) {
        String previousToken = wikiParser.getPreviousToken();
        // A heading may only begin at the start of the text or right after a line break, and the
        // next token must be spaces without a newline.
        if (previousToken == null || "\n".equals(previousToken) || "\n\n".equals(previousToken)) {
            String currentToken = wikiParser.getLastToken();
            if (isHeadingToken(currentToken)) {
                String futureToken = wikiParser.peekFutureToken();
                if (futureToken != null && futureToken.trim().length() == 0 && !futureToken.contains("\n")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHeadingToken(String token) {
        // Even lengths and tokens that do not start and end with '1' are rejected first; "1.2.1"
        // has odd length 5 but fails the exact match.
        if (token == null || !token.startsWith("1") || !token.endsWith("1") || token.length() % 2 == 0) {
            return false;
        }
        switch (token.length()) {
        case 1:
            return true;
        case 3:
            return "1.1".equals(token);
        case 5:
            return "1.1.1".equals(token);
        case 7:
            return "1.1.1.1".equals(token);
        case 9:
            return "1.1.1.1.1".equals(token);
        case 11:
            return "1.1.1.1.1.1".equals(token);
        }
        return false;
    }

    public static boolean isAllowedUnder(WikiNode currentNode) {
        // Any enclosing macro named "table" forbids a heading.
        while (currentNode != null) {
            if (currentNode instanceof WikiMacro) {
                WikiMacro macroNode = (WikiMacro) currentNode;
                if ("table".equals(macroNode.getName())) {
                    return false;
                }
            }
            currentNode = currentNode.getParent();
        }
        return true;
    }

    @Override
    public boolean isTerminationToken(String token, String previousToken, String nextToken) {
        if (token != null && ("\n".equals(token) || "\n\n".equals(token))) {
            return true;
        }
        return false;
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        String startHtml;
        String endHtml;
        switch (level) {
        case 1:
            startHtml = "h1";
            endHtml = "</h1>";
            break;
        case 2:
            startHtml = "h2";
            endHtml = "</h2>";
            break;
        case 3:
            startHtml = "h3";
            endHtml = "</h3>";
            break;
        case 4:
            startHtml = "h4";
            endHtml = "</h4>";
            break;
        case 5:
            startHtml = "h5";
            endHtml = "</h5>";
            break;
        // Levels above 5, and zero or negative ones, render as h6.
        default:
            startHtml = "h6";
            endHtml = "</h6>";
            break;
        }

        String idParamStr = null;
        // Only a double-newline ending needs a param; the default single newline gets no id at
        // all.
        if (doubleEnterEnd) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put(PARAM_NAME, doubleEnterEnd + "");
            idParamStr = WikiEditHelper.createIDParamStr(htmlBuilder, NODE_NAME, params);
        }
        htmlBuilder.appendElementStart(startHtml, null, null, idParamStr);

        renderContent(htmlBuilder);

        htmlBuilder.appendHTML(endHtml);
    }

    @Override
    public void buildWiki(IWikiBuilder wikiBuilder) {
        // Headings are forced onto a new line only where the parent allows line breaks, and only
        // then are the closing newlines written.
        if (parent == null || parent.canContainNewLines()) {
            wikiBuilder.forceStartOfLine(false);
        }
        switch (level) {
        case 1:
            wikiBuilder.append("1");
            break;
        case 2:
            wikiBuilder.append("1.1");
            break;
        case 3:
            wikiBuilder.append("1.1.1");
            break;
        case 4:
            wikiBuilder.append("1.1.1.1");
            break;
        case 5:
            wikiBuilder.append("1.1.1.1.1");
            break;
        // Level 6 gives "1.1.1.1.1.1"; levels below 1 give "1", since the loop does not run.
        default:
            wikiBuilder.append("1");
            for (int i = 1; i < level; ++i) {
                wikiBuilder.append(".1");
            }
        }
        wikiBuilder.append(' ');
        buildWikiForChildren(wikiBuilder);

        if (parent == null || parent.canContainNewLines()) {
            wikiBuilder.removeEndingSpaces();
            if (doubleEnterEnd) {
                wikiBuilder.append("\n\n");
            } else {
                wikiBuilder.append("\n");
            }
        }
    }

    @Override
    protected void handleTerminationToken(String token) {
        // Records whether the token that ended the heading was a blank line.
        doubleEnterEnd = "\n\n".equals(token);
    }

    @Override
    public boolean isBlockNode() {
        return true;
    }

    @Override
    protected int handleToken(WikiParser wikiParser, String token) {
        int result = super.handleToken(wikiParser, token);
        // A positive result from the base handling ends the node, and the token that ended it
        // decides doubleEnterEnd.
        if (result > 0) {
            doubleEnterEnd = "\n\n".equals(token);
        }
        return result;
    }

    @Override
    public boolean canContainNewLines() {
        return false;
    }
}
