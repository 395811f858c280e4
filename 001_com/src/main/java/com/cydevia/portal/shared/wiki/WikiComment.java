/*
 * Handles a wiki line comment that starts with "##" and runs to the end of the line. parse stores
 * the rest of the line as text, buildWiki writes it back after "##", and render emits output only
 * for editing: a hidden span whose id carries the text, so the comment survives a round trip
 * through edited HTML.
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WikiComment extends WikiNode {
    public static final String NODE_NAME = "comment";
    public static final String PARAM_NAME = "text";

    protected String text;

    public WikiComment() {
    }

    public WikiComment(Map<String, String> params) {
        if (params != null) {
            text = params.get(PARAM_NAME);
        }
    }

    public String getText() {
        return text;
    }

    /**
     * Decides from the token the parser has just read; "##" alone starts a comment.
     */
    public static boolean isCommentStart(WikiParser wikiParser) {
        String token = wikiParser.getLastToken();
        if ("##".equals(token)) {
            return true;
        }
        return false;
    }

    @Override
    public int parse(WikiParser wikiParser) {
        // Returns 1 so the node closes right after reading its one line.
        text = wikiParser.getTextTill("\n");
        return 1;
    }

    public void buildWiki(IWikiBuilder wikiBuilder) {
        wikiBuilder.append("##");
        if (text != null) {
            wikiBuilder.append(text);
        }
    }

    private Map<String, String> createParamsMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put(PARAM_NAME, text);
        return result;
    }

    @Override
    public void render(IHTMLBuilder htmlBuilder) {
        // Outside edit mode nothing is rendered.
        if (htmlBuilder.isForEdit()) {
            htmlBuilder.appendElementStart("span", null, "display:none;", WikiEditHelper.createIDParamStr(htmlBuilder, NODE_NAME, createParamsMap()));
            htmlBuilder.appendHTML("</span>");
        }
    }

    @Override
    public boolean canContainNewLines() {
        return false;
    }
}
