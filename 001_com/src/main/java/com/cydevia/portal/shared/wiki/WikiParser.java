/*
 * Splits wiki markup into tokens and hands them one at a time to WikiPage and the node classes,
 * which consume, peek ahead and rewind while building the page tree. A token is a run of ordinary
 * characters, a single separator, a doubled separator such as "__" or two newlines, or a backslash
 * escape. index is the read position in the normalised input and lastToken is the token just
 * consumed. Every consuming method pushes the old lastToken onto previousTokens, so back can undo
 * each step. text is a separate string buffer that callers fill and clear.
 */
package com.cydevia.portal.shared.wiki;

import java.util.ArrayList;
import java.util.List;

public class WikiParser {
    /**
     * WikiText.encode prefixes each of these with a backslash wherever it occurs.
     */
    public static String CHARACTERS_NEEDING_ESCAPING = "[]{}*#$"; //single or double - basic ones

    public static String DOUBLE_CHARACTERS_NEEDING_ESCAPING = "_~-";

    /**
     * A backslash followed by one of these forms a single two-character token, e.g. \*.
     */
    public static String ESCAPABLE_CHARACTERS = CHARACTERS_NEEDING_ESCAPING + DOUBLE_CHARACTERS_NEEDING_ESCAPING + "\"";

    /**
     * These characters end a run of text and become tokens of their own. Those also listed in
     * ONLY_DOUBLE_SEPARATORS count only when the next character repeats them.
     */
    private static String SEPARATORS = "\r\n\t []{}:|*_~-\\()/>\"$#";

    private static String DOUBLE_SEPARATORS = "\n_~-\\#";

    /**
     * A lone _ ~ - or # stays inside the surrounding text, so "a_b" is one token but "a__b" yields
     * "a", "__", "b".
     */
    private static String ONLY_DOUBLE_SEPARATORS = "_~-#";

    private List<String> previousTokens = new ArrayList<String>();

    private String lastToken;

    private String input;

    private int index;

    private int length;

    private String text = "";

    public WikiParser(String input) {
        // "\r\n" is replaced first so that it becomes one newline rather than two, and the
        // tokenizer then only has to handle \n.
        this.input = input.replaceAll("\r\n", "\n").replaceAll("\n\r", "\n").replaceAll("\r", "\n");
        this.length = this.input.length();
    }

    public WikiPage parse() {
        index = 0;
        WikiPage root = new WikiPage();
        root.parse(this);
        return root;
    }

    public String nextToken() {
        // The previous token is pushed even when it is null, as before the first call. This keeps
        // the stack in step with the number of calls that back can undo.
        rememberLastToken();
        lastToken = getTokenAtIndex(index);
        if (lastToken != null) {
            index += lastToken.length();
        }
        return lastToken;
    }

    private void rememberLastToken() {
        previousTokens.add(lastToken);
    }

    public int getLastTokenIndex() {
        return previousTokens.size();
    }

    public String peekFutureToken() {
        return peekFutureToken(0);
    }

    public String peekFutureNotWhitespaceToken() {
        int i = 0;
        String token;
        do {
            // Blank tokens such as a space, a tab or a double newline are skipped. The result is
            // null if only blanks remain.
            token = peekFutureToken(i++);
        } while (token != null && token.trim().length() == 0);
        return token;
    }

    /**
     * Scans forward from index without moving it. With futureSteps 0 it returns the next token and
     * with 1 the one after; it returns null once the input runs out.
     */
    public String peekFutureToken(int futureSteps) {
        int i = this.index;
        String token = getTokenAtIndex(i);
        for (int step = 0; step < futureSteps; step++) {
            if (token == null) {
                return null;
            }
            i += token.length();
            token = getTokenAtIndex(i);
        }
        return token;
    }

    /**
     * Returns the token starting at firstIndex, or null past the end. For "ab*c" from 0, the loop
     * stops after '*' with i = 3; since the separator is not first, i drops to 2 and "ab" is
     * returned. From 2, '*' is first and not doubled, so "*" is returned.
     */
    private String getTokenAtIndex(int firstIndex) {
        if (firstIndex >= input.length()) {
            return null;
        }
        boolean separatorFound;
        int i = firstIndex;
        do {
            char chAtI = input.charAt(i);

            i++;
            separatorFound = SEPARATORS.indexOf(chAtI) >= 0;
            if (separatorFound && ONLY_DOUBLE_SEPARATORS.indexOf(chAtI) >= 0) {
                separatorFound = i < length && chAtI == input.charAt(i);
            }
        } while (!separatorFound && i < length);

        // Text ran into a separator, so the token ends just before it.
        if (separatorFound && i - 1 > firstIndex) {
            // the separator starts the next token
            i--;
        } else if (separatorFound && i < length) {
            char nextCh = input.charAt(i);

            // A leading separator that is repeated at once forms a double token, such as two
            // newlines, "__", "##" or two backslashes.
            if (DOUBLE_SEPARATORS.indexOf(input.charAt(i - 1)) >= 0 && input.charAt(i - 1) == nextCh) {
                i++;
            } else if (input.charAt(i - 1) == '\\' && ESCAPABLE_CHARACTERS.indexOf(nextCh) >= 0) {
                i++;
                if (nextCh == '\\' && i < length && input.charAt(i) == '\\') {
                    i++;
                }
            }
        }
        return input.subSequence(firstIndex, i).toString();
    }

    public String getPreviousToken() {
        return getPreviousToken(0);
    }

    public String getPreviousToken(int steps) {
        if (steps >= previousTokens.size()) {
            return null;
        }
        return previousTokens.get(previousTokens.size() - 1 - steps);
    }

    public boolean hasNext() {
        if (index < length) {
            return true;
        }
        return false;
    }

    public String getText() {
        return text;
    }

    public boolean removeLastNewLineFromText() {
        if (text != null && text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
            return true;
        }
        return false;
    }

    public void appendText(String text) {
        this.text = this.text + text;
    }

    public void clearText() {
        this.text = "";
    }

    public String getLastToken() {
        return lastToken;
    }

    /**
     * Each step subtracts lastToken's length from index and pops the previous token into
     * lastToken. tokens outside 0 to the history size throws.
     */
    public void back(int tokens) {
        if (tokens < 0 || tokens > previousTokens.size()) {
            throw new RuntimeException("Trying to go back more tokens (" + tokens
                    + ") that are rememberted (" + previousTokens.size() + ")");
        }
        for (int i = 0; i < tokens; i++) {
            if (lastToken == null) {
                index = 0;
            } else {
                index -= lastToken.length();
            }
            lastToken = previousTokens.remove(previousTokens.size() - 1);
        }
    }

    public void skipSpace() {
        String peek = peekFutureToken();
        if (" ".equals(peek)) {
            nextToken();
        }
    }

    public void skipNewLine() {
        String peek = peekFutureToken();
        if ("\n".equals(peek)) {
            nextToken();
        } else if ("\n\n".equals(peek)) {
            rememberLastToken();
            lastToken = "\n";
            index += lastToken.length();
        }
    }

    /**
     * Consumes raw input as one token up to, but excluding, the next mark, or to the end if mark
     * is absent. For example, "abc}d" with "}" returns "abc" and leaves index on "}".
     */
    public String getTextTill(String mark) {
        rememberLastToken();
        int colonIndex = input.indexOf(mark, index);
        if (colonIndex < 0) {
            colonIndex = length;
        }
        lastToken = input.substring(index, colonIndex);
        index = colonIndex;
        return lastToken;
    }

    /**
     * Advances by string's length as one token. The input is not compared with string.
     */
    public void skip(String string) {
        rememberLastToken();
        lastToken = string;
        index += lastToken.length();
    }
}
