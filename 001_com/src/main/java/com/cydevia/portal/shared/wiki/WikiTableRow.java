/*
 * Holds the cells of one table line and parses them in turn until a cell signals the row's end. It
 * writes them back as a "|"-separated line or renders them inside a tr element.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiTableRow extends WikiNode {
    @Override
    public boolean isTerminationToken(String token, String previous, String next) {
        return "\n".equals(token);
    }

    @Override
    public int parse(WikiParser parser) {
        int result;
        do {
            // At end of input it returns 1 without adding another cell.
            if (!parser.hasNext()) {
                return 1;
            }
            WikiTableCell cell = new WikiTableCell();
            addChild(cell);
            result = cell.parse(parser);
        } while (result <= 1);
        removeWhiteSpaceAfterFromLastCell();
        return result - 1;
    }

    /**
     * Clears the trailing whitespace of the last text in the last cell, so that whitespace is
     * neither rendered nor written back.
     */
    private void removeWhiteSpaceAfterFromLastCell() {
        if (children.size() > 0) {
            WikiNode last = children.get(children.size() - 1);
            if (last.children.size() > 0) {
                WikiNode lastCellNode = last.children.get(last.children.size() - 1);
                if (lastCellNode instanceof WikiText) {
                    WikiText node = (WikiText) lastCellNode;
                    node.whiteSpaceAfter = null;
                }
            }
        }
    }

    @Override
    public String toString() {
        return getChildren().toString();
    }

    @Override
    public void render(IHTMLBuilder h) {
        h.appendHTML("<tr>");
        renderChildren(h);
        h.appendHTML("</tr>");
    }

    @Override
    public void buildWiki(IWikiBuilder b) {
        boolean first = true;
        for (WikiNode cell : getChildren()) {
            if (first) {
                first = false;
            } else {
                b.append("|");
            }
            cell.buildWiki(b);
        }
        // Trailing spaces, such as the placeholder of an empty final cell, are dropped before the
        // newline.
        b.removeEndingSpaces();
        b.append("\n");
    }

    @Override
    public boolean canContainNewLines() {
        return false;
    }
}
