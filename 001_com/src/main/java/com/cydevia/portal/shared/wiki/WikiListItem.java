/*
 * Models one list item and the token tests that decide where items start. isListItemStart checks
 * the last token and the upcoming tokens for a marker such as "*", "1." or "*11.", and
 * getOrdererTypes turns such a marker into one ordered/unordered flag per nesting level. The item
 * ends on a single or double newline, and doubleEnterEnd records which one it was. buildWiki
 * rebuilds the marker from the enclosing WikiList chain. render stores doubleEnterEnd and the
 * leading whitespace in the element's id parameters, and the map-based constructor reads them
 * back.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WikiListItem extends WikiNode {

    public static final String NODE_NAME = "list_item";

    private static final String PARAM_DOUBLE_ENTER_END = "doubleEnterEnd";

    protected static final String PARAM_WHITE_SPACE_BEFORE = "whiteSpaceBefore";

    protected boolean doubleEnterEnd;

    /**
     * Whitespace found before the marker. It is written back verbatim so the source layout
     * survives a round trip.
     */
    public String whiteSpaceBefore;

    public WikiListItem() {
    }

    public WikiListItem(String whiteSpaceBefore) {
        this.whiteSpaceBefore = whiteSpaceBefore;
    }

    /**
     * Reads the same keys that render writes into the id parameters.
     */
    public WikiListItem(Map<String, String> params) {
        if (params != null) {
            doubleEnterEnd = "true".equals(params.get(PARAM_DOUBLE_ENTER_END));
            whiteSpaceBefore = params.get(PARAM_WHITE_SPACE_BEFORE);
        }
    }

    /**
     * Joins the last token with the following marker tokens, for example "*", "1" and "." into
     * "*1.". The next token must be missing or blank. A lone "1" is rejected, and a '.' may only
     * appear at the end, so "1.1" fails. Finally, detectNewLineBefore must accept the position,
     * and it receives the array.
     */
    public static boolean isListItemStart(WikiParser parser, String[] whiteSpaceBefore) {
        String start = parser.getLastToken();
        if (!isListItemStartPart(start)) {
            return false;
        }
        int i = 0;
        String future = parser.peekFutureToken(i);
        while (future != null && isListItemStartPart(future)) {
            start += future;
            i++;
            future = parser.peekFutureToken(i);
        }
        if (future != null && future.trim().length() > 0) {
            return false;
        }
        if ("1".equals(start)) {
            return false;
        }

        int index = start.indexOf('.');
        if (index >= 0 && index + 1 != start.length()) {
            return false;
        }
        if (!detectNewLineBefore(parser, whiteSpaceBefore)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts "*", "1", "." or a run of '1's optionally ending in '.', such as "111.". A token
     * like "12" or "*1" fails.
     */
    public static boolean isListItemStartPart(String token) {
        if ("*".equals(token) || "1".equals(token) || ".".equals(token)) {
            return true;
        }
        if (token == null || !token.startsWith("1")) {
            return false;
        }
        int lastIndex = token.length() - 1;
        for (int i = 1; i < lastIndex; i++) {
            char c = token.charAt(i);
            if ('1' != c) {
                return false;
            }
        }
        char c = token.charAt(lastIndex);
        if ('.' != c && '1' != c) {
            return false;
        }
        return true;
    }

    /**
     * Returns false if this node or any ancestor is a WikiMacro named "table".
     */
    public static boolean isAllowedUnder(WikiNode wikiNode) {
        while (wikiNode != null) {
            if (wikiNode instanceof WikiMacro) {
                WikiMacro macro = (WikiMacro) wikiNode;
                if ("table".equals(macro.getName())) {
                    return false;
                }
            }
            wikiNode = wikiNode.getParent();
        }
        return true;
    }

    /**
     * Create list of boolean which represents list items order types. For list item start like "*11" you obtain list [false,true,true].
     */
    public static List<Boolean> getOrdererTypes(String start) {
        List<Boolean> result = new ArrayList<Boolean>();
        for (int i = 0; i < start.length(); i++) {
            char c = start.charAt(i);
            if (c == '.') {
                continue;
            }
            // Each '1' marks an ordered level and any other character an unordered one. For
            // example, "11." gives [true, true].
            boolean orderer = '1' == c;
            result.add(orderer);
        }
        return result;
    }

    public boolean isTerminationToken(String token, String previousToken, String nextToken) {
        if ("\n\n".equals(token) || "\n".equals(token)) {
            return true;
        }
        return false;
    }

    @Override
    public void render(IHTMLBuilder builder) {
        // Id parameters are only emitted when there is state to restore. Otherwise a bare <li> is
        // written.
        if (doubleEnterEnd || whiteSpaceBefore != null) {
            Map<String, String> params = new LinkedHashMap<String, String>();
            if (doubleEnterEnd) {
                params.put(PARAM_DOUBLE_ENTER_END, doubleEnterEnd + ""); //$NON-NLS-1$
            }
            if (whiteSpaceBefore != null) {
                params.put(PARAM_WHITE_SPACE_BEFORE, whiteSpaceBefore);
            }
            String idParams = WikiEditHelper.createIDParamStr(builder, NODE_NAME, params);
            builder.appendElementStart("li", null, null, idParams); //$NON-NLS-1$
        } else {
            builder.appendHTML("<li>"); //$NON-NLS-1$
        }
        renderChildren(builder);
        builder.appendHTML("</li>"); //$NON-NLS-1$
    }

    @Override
    public void buildWiki(IWikiBuilder builder) {
        String prefix = ""; //$NON-NLS-1$
        // Builds the prefix outermost first by prepending one character per enclosing list. For
        // example, an item in an unordered list inside an ordered one gets "1*", then "1*."
        // because some level is ordered.
        WikiNode node = parent;
        boolean wasOrdered = false;
        while (node instanceof WikiList) {
            WikiList list = (WikiList) node;
            if (list.isOrdered()) {
                wasOrdered = true;
                prefix = '1' + prefix;
            } else {
                prefix = '*' + prefix;
            }
            node = node.getParent();
        }
        if (wasOrdered) {
            prefix += '.';
        }
        if (whiteSpaceBefore != null) {
            builder.append(whiteSpaceBefore);
        }
        // A parent that cannot hold newlines gets the item inline, with no line start and no
        // terminating newline.
        if (parent == null || parent.canContainNewLines()) {
            builder.forceStartOfLine(true);
        }
        builder.append(prefix);
        builder.append(' ');
        buildWikiForChildren(builder);
        if (parent == null || parent.canContainNewLines()) {
            builder.removeEndingSpaces();
            if (doubleEnterEnd) {
                // Restores the blank line that ended the item in the source.
                builder.append("\n\n"); //$NON-NLS-1$
            } else {
                builder.append("\n"); //$NON-NLS-1$
            }
        }
    }

    public static boolean isListItemHTMLNode(String nodeName) {
        return "li".equals(nodeName);
    }

    @Override
    public boolean isBlockNode() {
        return true;
    }

    @Override
    public boolean canContainNewLines() {
        // Reporting false keeps children inline, because they check their parent as buildWiki
        // above does.
        return false;
    }

    @Override
    protected void handleTerminationToken(String token) {
        doubleEnterEnd = "\n\n".equals(token);
    }

    @Override
    protected int handleToken(WikiParser parser, String token) {
        // A positive result means this token closed this node or an ancestor. The end kind is then
        // recorded here as well.
        int result = super.handleToken(parser, token);
        if (result > 0) {
            doubleEnterEnd = "\n\n".equals(token);
        }
        return result;
    }

}
