/*
 * Parses and renders a message box written as a name followed by a quoted, parenthesized body,
 * such as #info("text"). Tokens pass through a small state machine held in the state field: an
 * opening parenthesis, then a quote, then the body, whose closing quote is reported by
 * isTerminationToken, then a closing parenthesis that ends the node. render turns the box into a
 * div with a class for each box type and, for info, warning and error, a localized prefix span,
 * and it writes an id attribute that carries the box name. buildWiki writes the same syntax back,
 * and isBoxHTMLNode and isBoxPrefix recognize the emitted div and prefix span.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class WikiBox extends WikiNode {
    public static final String NODE_NAME = "box";
    private static final String PARAM_NAME = "name";

    private static final String PREFIX_CLASSNAME = "messagetype";

    private static final String MESSAGE = "#message";
    private static final String INFO = "#info";
    private static final String WARNING = "#warning";
    private static final String ERROR = "#error";

    /**
     * Box names that may start a box; the leading '#' is part of each name, so isBoxStart("info")
     * is false while isBoxStart("#info") is true.
     */
    private static Set<String> boxNames = new LinkedHashSet<String>();

    static {
        boxNames.add(MESSAGE);
        boxNames.add(INFO);
        boxNames.add(WARNING);
        boxNames.add(ERROR);
    }

    /**
     * Box name including its '#', filled from the wiki syntax or from the "name" entry of params
     * parsed back from an element id.
     */
    protected String name;

    /**
     * Parse position within name("body"); the handlers below move it forward and never back.
     */
    protected int state = STATE_START;
    private static final int STATE_START = 0;
    private static final int STATE_AFTER_PARENTHESIS = 1;
    private static final int STATE_AFTER_FIRST_QUOTE = 2;
    private static final int STATE_AFTER_SECOND_QUOTE = 3;

    public WikiBox() {
        // nothing to do
    }

    public WikiBox(String name) {
        this.name = name;
    }

    /**
     * Takes the name from the id params that render writes, so a box rebuilt from its HTML keeps
     * its type.
     */
    public WikiBox(Map<String, String> params) {
        name = params.get(PARAM_NAME);
    }

    public static boolean isBoxStart(String name) {
        if (boxNames.contains(name)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isTerminationToken(String token, String previousToken, String nextToken) {
        // A quote ends the body only while inside it; quotes in other states are consumed by the
        // state handlers instead.
        if (state == STATE_AFTER_FIRST_QUOTE) {
            if ("\"".equals(token)) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    // 0 keeps this node open, 1 ends it
    @Override
    protected int handleToken(WikiParser wikiParser, String token) {
        switch (state) {
        case STATE_START:
            return handleStart(wikiParser, token);
        case STATE_AFTER_PARENTHESIS:
            return handleAfterParenthesis(wikiParser, token);
        case STATE_AFTER_FIRST_QUOTE:
            return handleAfterFirstQuote(wikiParser, token);
        case STATE_AFTER_SECOND_QUOTE:
            return handleAfterSecondQuote(wikiParser, token);
        }
        // An unknown state ends the node at once.
        return 1;
    }

    /**
     * Blank tokens between the name and "(" are skipped, and any other non-blank token is passed
     * to the base handling.
     */
    private int handleStart(WikiParser wikiParser, String token) {
        if ("(".equals(token)) {
            state = STATE_AFTER_PARENTHESIS;
            return 0;
        } else if (token != null && token.trim().length() > 0) {
            return super.handleToken(wikiParser, token);
        } else {
            return 0;
        }
    }

    private int handleAfterParenthesis(WikiParser wikiParser, String token) {
        if ("\"".equals(token)) {
            state = STATE_AFTER_FIRST_QUOTE;
            return 0;
        } else if (token != null && token.trim().length() > 0) {
            return super.handleToken(wikiParser, token);
        } else {
            return 0;
        }
    }

    /**
     * Inside the body every token goes to the base handling; when that reports the closing quote
     * (1), the node is kept open (0) and waits for the closing parenthesis.
     */
    private int handleAfterFirstQuote(WikiParser wikiParser, String token) {
        int result = super.handleToken(wikiParser, token);
        if (result == 1) {
            state = STATE_AFTER_SECOND_QUOTE;
            result = 0;
        }
        return result;
    }

    private int handleAfterSecondQuote(WikiParser wikiParser, String token) {
        // Only ")" returns 1 and closes the box.
        if (")".equals(token)) {
            return 1;
        } else if (token != null && token.trim().length() > 0) {
            return super.handleToken(wikiParser, token);
        } else {
            return 0;
        }
    }

    @Override
    public void buildWiki(IWikiBuilder wikiBuilder) {
        wikiBuilder.append(name);
        wikiBuilder.append("(\"");
        buildWikiForChildren(wikiBuilder);
        wikiBuilder.append("\")");
    }

    public static boolean isBoxHTMLNode(String tag, String name) {
        if ("div".equals(tag) && NODE_NAME.equals(name)) {
            return true;
        }
        return false;
    }

    public static boolean isBoxPrefix(String tag, String className) {
        if ("span".equals(tag) && PREFIX_CLASSNAME.equals(className)) {
            return true;
        }
        return false;
    }

    /**
     * Matches fixed English prefixes, so #info accepts only "Info:"; #message and any other name
     * return false.
     */
    public boolean isDefaultPrefixText(String text) {
        if (INFO.equals(name)) {
            return "Info:".equals(text);
        } else if (WARNING.equals(name)) {
            return "Warning:".equals(text);
        } else if (ERROR.equals(name)) {
            return "Error:".equals(text);
        } else {
            return false;
        }
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        // Names other than #info, #warning and #error, including #message, get the plain class and
        // no prefix span.
        String className = "plainmessage";
        String messageType = null;
        if (INFO.equals(name)) {
            className = "infomessage";
            messageType = Localization.getString("definition.info") + Localization.getString("definition.colon") + " ";
        } else if (WARNING.equals(name)) {
            className = "warningmessage";
            messageType = Localization.getString("definition.warning") + Localization.getString("definition.colon") + " ";
        } else if (ERROR.equals(name)) {
            className = "errormessage";
            messageType = Localization.getString("definition.error") + Localization.getString("definition.colon") + " ";
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(PARAM_NAME, name);
        // For #info this gives id="cydevia_wiki box name=#info", after escaping by the builder.
        String paramStr = WikiEditHelper.createIDParamStr(htmlBuilder, NODE_NAME, params);
        htmlBuilder.appendElementStart("div", className, null, paramStr);
        if (messageType != null) {
            htmlBuilder.appendElementStart("span", PREFIX_CLASSNAME, null, null);
            htmlBuilder.appendText(messageType);
            htmlBuilder.appendHTML("</span>");
        }

        renderChildren(htmlBuilder);
        htmlBuilder.appendHTML("</div>");
    }

    @Override
    public boolean isBlockNode() {
        return true;
    }

    @Override
    public boolean isBlockNodeContainer() {
        return true;
    }

    @Override
    protected String getCharactersNeedingEscaping() {
        // Adds the double quote to whatever the base class escapes, since an unescaped quote would
        // end the body; a null base result becomes just the quote.
        String string = super.getCharactersNeedingEscaping();
        if (string == null) {
            string = "\"";
        }
        if (!string.contains("\"")) {
            string += "\"";
        }
        return string;
    }

    @Override
    public boolean canContainNewLines() {
        return false;
    }
}
