/*
 * Collects wiki text in one growing string and offers helpers that trim trailing spaces and start
 * a new line before block syntax.
 */
package com.cydevia.portal.shared.wiki;

public class WikiBuilder implements IWikiBuilder {
    private String result = "";

    public void append(String string) {
        result += string;
    }

    @Override
    public String toString() {
        return result;
    }

    public void append(char c) {
        result += c;
    }

    public boolean isLastCharacterNewLine() {
        return result.endsWith("\n");
    }

    /**
     * Drops only trailing ' ' characters, not tabs or newlines, so "ab  " becomes "ab".
     */
    public void removeEndingSpaces() {
        int lastIndex = result.length() - 1;
        for (int i = lastIndex; i >= 0; --i) {
            if (result.charAt(i) != ' ') {
                if (i < lastIndex) {
                    result = result.substring(0, i + 1);
                }
                return;
            }
        }
    }

    /**
     * With moveLastParagraphBreaks, a last line of only whitespace already counts as a line start;
     * otherwise "abc  " becomes "abc\n".
     */
    public void forceStartOfLine(boolean moveLastParagraphBreaks) {
        if (result.length() == 0 || result.endsWith("\n")) {
            return;
        }
        if (moveLastParagraphBreaks) {
            int index = result.lastIndexOf('\n');
            String lastLine = result.substring(index + 1);
            if (lastLine.trim().length() == 0) {
                return;
            }
        }
        removeEndingSpaces();
        append('\n');
    }
}
