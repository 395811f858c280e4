/*
 * Recognizes and renders inline formatting: bold with a single '*', and underline, italics and
 * strike with doubled "__", "~~" and "--". The parser asks isFormattingStart whether a token opens
 * a span and isFormattingEnd whether it closes an open one. An opened node holds its formatting
 * character and renders as b, u, i or strike with an id marking it as formatting, while buildWiki
 * writes the markers back around its children.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

public class WikiFomating extends WikiNode {
    public static final String NODE_NAME = "formatting";

    /**
     * Characters that can form markers; only '*' is used single, and the rest must be doubled.
     */
    public static final String FORMATTING_CHARACTERS = "*_~-";
    public static final char FORMATTING_BOLD = '*';
    public static final char FORMATTING_UNDERLINED = '_';
    public static final char FORMATTING_ITALICS = '~';
    public static final char FORMATTING_STRIKED = '-';

    protected char formatting;

    public WikiFomating() {
        // nothing to do
    }

    public WikiFomating(char formatting) {
        this.formatting = formatting;
    }

    public char getFormatting() {
        return formatting;
    }

    public static boolean isFormattingChar(char character) {
        if (FORMATTING_CHARACTERS.indexOf(character) >= 0) {
            return true;
        }
        return false;
    }

    public static boolean isSingleFormattingChar(char character) {
        if (FORMATTING_BOLD == character) {
            return true;
        }
        return false;
    }

    /**
     * "*" and "__" qualify, while "_", "**" and "_~" do not.
     */
    private static boolean isFormattingToken(String token) {
        if (token != null) {
            char firstCharacter = token.charAt(0);
            if (token.length() == 1 && firstCharacter == FORMATTING_BOLD) {
                return true;
            } else if (token.length() == 2 && firstCharacter == token.charAt(1)) {
                if (firstCharacter == FORMATTING_UNDERLINED || firstCharacter == FORMATTING_ITALICS || firstCharacter == FORMATTING_STRIKED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isFormattingStart(String token, String futureToken, WikiNode currentNode) {
        // A marker followed by blank or no text is not an opening, so "* item" stays literal.
        if (token == null || futureToken == null || futureToken.trim().length() <= 0) {
            return false;
        }
        boolean result = isFormattingToken(token);
        if (!result) {
            return result;
        }
        char formatting = token.charAt(0);
        // Walks up the open nodes and refuses to open a style already open in an ancestor, so the
        // same style never nests.
        while (currentNode != null) {
            if (currentNode instanceof WikiFomating) {
                WikiFomating formattingNode = (WikiFomating) currentNode;
                if (formattingNode.getFormatting() == formatting) {
                    return false;
                }
            }
            currentNode = currentNode.getParent();
        }
        return result;
    }

    public static boolean isFormattingEnd(String token, String previousToken, String nextToken, WikiNode currentNode) {
        // A marker right after a blank token never closes a span.
        if (currentNode == null || token == null || previousToken == null || previousToken.trim().length() <= 0 || !isFormattingToken(token)) {
            return false;
        }

        // Checks every formatting ancestor, not just the innermost, so a bold marker can close
        // bold from inside an open italics span.
        while (true) {
            if (currentNode instanceof WikiFomating) {
                WikiFomating formattingNode = (WikiFomating) currentNode;
                if (formattingNode.isTerminationToken(token, previousToken, nextToken)) {
                    return true;
                }
            }
            currentNode = currentNode.getParent();
            if (currentNode == null) {
                return false;
            }
        }
    }

    @Override
    public boolean isTerminationToken(String token, String previousToken, String nextToken) {
        if (token == null || previousToken == null || previousToken.trim().length() <= 0) {
            return false;
        }

        char firstCharacter = token.charAt(0);
        // A single '*' closes bold; a doubled token closes when its character matches this node's.
        if (token.length() == 1 && firstCharacter == FORMATTING_BOLD && firstCharacter == formatting) {
            return true;
        } else if (token.length() == 2 && firstCharacter == token.charAt(1) && firstCharacter == formatting) {
            return true;
        }

        return false;
    }

    /**
     * '-' and any character not listed map to "strike".
     */
    public static String getTagName(char formatting, boolean isMSIE) {
        if (isMSIE) {
            switch (formatting) {
            case FORMATTING_BOLD:
                return "b";
            case FORMATTING_UNDERLINED:
                return "u";
            case FORMATTING_ITALICS:
                return "i";
            default:
                return "strike";
            }
        }
        switch (formatting) {
        case FORMATTING_BOLD:
            return "b";
        case FORMATTING_UNDERLINED:
            return "u";
        case FORMATTING_ITALICS:
            return "i";
        default:
            return "strike";
        }
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        String tagName = getTagName(formatting, htmlBuilder.isMSIE());

        // Null params give the id "cydevia_wiki formatting " with an empty param part.
        htmlBuilder.appendElementStart(tagName, null, null, WikiEditHelper.createIDParamStr(htmlBuilder, NODE_NAME, null));
        renderChildren(htmlBuilder);
        htmlBuilder.appendElementEnd(tagName);
    }

    @Override
    public void buildWiki(IWikiBuilder wikiBuilder) {
        // Bold is written once on each side, as "*text*"; the others twice, as "~~text~~".
        wikiBuilder.append(formatting);
        if (!isSingleFormattingChar(formatting)) {
            wikiBuilder.append(formatting);
        }
        buildWikiForChildren(wikiBuilder);
        wikiBuilder.append(formatting);
        if (!isSingleFormattingChar(formatting)) {
            wikiBuilder.append(formatting);
        }
    }
}
