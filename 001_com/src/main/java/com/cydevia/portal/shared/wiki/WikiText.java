/*
 * Leaf node holding a piece of text in wiki, html or plain format, plus the whitespace found
 * before and after it. Rendering decodes wiki escapes into HTML, passes html through unchanged and
 * gives plain text to the builder's appendText. The surrounding whitespace is appended as HTML
 * with each newline wrapped in a span. buildWiki writes the raw text back. The static helpers
 * convert between plain characters and backslash-escaped or numeric-reference forms.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WikiText extends WikiNode {
    /**
     * Two backslashes form the wiki hard line break, which decode turns into <br>.
     */
    public static final String WIKI_HARD_NEW_LINE = "\\\\";

    public static final String WIKI_HARD_NEW_LINE_AND_NEW_LINE = "\\\\" + "\n";

    public static final String FORMAT_WIKI = "wiki";

    public static final String FORMAT_HTML = "html";

    public static final String FORMAT_PLAIN = "plain";

    protected String text;

    protected String format;

    /**
     * Whitespace is kept apart from the text so that rendering and buildWiki reproduce it and
     * WikiTableRow can drop it from a cell's end.
     */
    protected String whiteSpaceBefore;

    protected String whiteSpaceAfter;

    public WikiText() {
        super();
    }

    /**
     * Text given without a format is treated as wiki. The no-argument constructor leaves format
     * null, so only the whitespace renders.
     */
    public WikiText(String text) {
        super();
        this.text = text;
        format = FORMAT_WIKI;
    }

    public WikiText(String text, String format) {
        super();
        this.text = text;
        this.format = format;
    }

    public WikiText(String text, String format, String whiteSpaceBefore, String whiteSpaceAfter) {
        super();
        this.text = text;
        this.format = format;
        this.whiteSpaceBefore = whiteSpaceBefore;
        this.whiteSpaceAfter = whiteSpaceAfter;
    }

    @Override
    public void addChild(WikiNode child) {
        // Text nodes are leaves; adding a child always throws.
        throw new UnsupportedOperationException();
    }

    public String getText() {
        return text;
    }

    public String getWhiteSpaceBefore() {
        return whiteSpaceBefore;
    }

    public String getWhiteSpaceAfter() {
        return whiteSpaceAfter;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public void render(IHTMLBuilder h) {
        renderContent(h);
    }

    @Override
    public void renderContent(IHTMLBuilder h) {
        fixNewLinesForIE(h, whiteSpaceBefore);
        if (FORMAT_WIKI.equals(format)) {
            // Wiki text is decoded first and then gets the same newline wrapping as the
            // whitespace.
            fixNewLinesForIE(h, decode(text));
        } else if (FORMAT_HTML.equals(format)) {
            h.appendHTML(text);
        } else if (FORMAT_PLAIN.equals(format)) {
            h.appendText(text);
        }
        fixNewLinesForIE(h, whiteSpaceAfter);
    }

    private void fixNewLinesForIE(IHTMLBuilder h, String value) {
        if (value == null) {
            return;
        }
        // Every newline is wrapped in a span with a fixed id, and the value is appended unescaped.
        value = JSSharedUtil.replaceAllSimple(value, "\n",
                "<span id=\"cydevia_wiki ie_new_line_workaround\">\n</span>");
        h.appendHTML(value);
    }

    @Override
    public void buildWiki(IWikiBuilder b) {
        if (whiteSpaceBefore != null) {
            b.append(whiteSpaceBefore);
        }

        // Before a wiki text that starts with a space and a hard line break, spaces already in the
        // builder are removed. Only that leading space then precedes the break.
        if (FORMAT_WIKI.equals(format) && text != null && text.startsWith(" \\\\")) {
            b.removeEndingSpaces();
        }

        b.append(text);
        if (whiteSpaceAfter != null) {
            b.append(whiteSpaceAfter);
        }
    }

    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        // Order matters. Three backslashes become &#92; first, then a remaining pair becomes <br>,
        // then any lone escape backslash is dropped. For example, a\*b gives a*b.
        text = JSSharedUtil.replaceAllSimple(text, "\\\\\\", "&#92;");
        text = JSSharedUtil.replaceAllSimple(text, "\\\\", "<br>");
        text = JSSharedUtil.replaceAllSimple(text, "\\", "");
        return text;
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are tripled first so the escape backslashes added below are not escaped
        // again, and decode maps the triple back to &#92;. For example, a*b becomes a\*b.
        text = JSSharedUtil.replaceAllSimple(text, "\\", "\\\\\\");
        for (int i = 0; i < WikiParser.CHARACTERS_NEEDING_ESCAPING.length(); i++) {
            char character = WikiParser.CHARACTERS_NEEDING_ESCAPING.charAt(i);
            text = JSSharedUtil.replaceAllSimple(text, character + "", "\\" + character);
        }

        // Underscore, minus and tilde are markup only when doubled, so only pairs are escaped.
        text = JSSharedUtil.replaceAllSimple(text, "__", "\\__");
        text = JSSharedUtil.replaceAllSimple(text, "--", "\\--");
        text = JSSharedUtil.replaceAllSimple(text, "~~", "\\~~");
        return text;
    }

    @NotNull
    public static String encodeWithCharCode(@Nullable String text) {
        if (text == null) {
            return "";
        }
        // Uses numeric character references instead of backslash escapes; a null text yields an
        // empty string.
        text = JSSharedUtil.replaceAllSimple(text, "\\", "&#92;");
        text = JSSharedUtil.replaceAllSimple(text, "|", "&#124;");
        text = JSSharedUtil.replaceAllSimple(text, "{", "&#123;");
        text = JSSharedUtil.replaceAllSimple(text, "}", "&#125;");
        text = JSSharedUtil.replaceAllSimple(text, "[", "&#091;");
        text = JSSharedUtil.replaceAllSimple(text, "]", "&#093;");
        text = JSSharedUtil.replaceAllSimple(text, "*", "&#042;");
        text = JSSharedUtil.replaceAllSimple(text, "~~", "&#126;&#126;");
        text = JSSharedUtil.replaceAllSimple(text, "--", "&#045;&#045;");
        text = JSSharedUtil.replaceAllSimple(text, "__", "&#095;&#095;");
        return ObjectUtils.notNull(text);
    }

    public static String replaceNewLinesWithHardnewLines(String text) {
        return JSSharedUtil.replaceAllSimple(text, "\n", "\\\\\\\\");
    }

}
