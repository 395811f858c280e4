/*
 * Node for a $name variable. isVariableStart decides, after a "$" token, whether a variable
 * follows, and handleToken then gathers the name token by token. buildWiki writes it back as
 * $name, and render shows it only in edit mode as an image titled with the name. The name can also
 * come from a parameter map under the key "name".
 */
package com.cydevia.portal.shared.wiki;

import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class WikiVariable extends WikiNode {

    public static final String NODE_NAME = "variable";

    public static final String PARAM_NAME = "name";

    private String name;

    public WikiVariable() {
        super();
    }

    public WikiVariable(String name) {
        super();
        this.name = name;
    }

    public WikiVariable(Map<String, String> params) {
        super();
        if (params != null) {
            this.name = params.get(PARAM_NAME);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * True only when the token just consumed is "$" and the next token is non-blank and not a
     * formatting end. Tokens are only peeked, never consumed.
     */
    public static boolean isVariableStart(WikiParser parser, WikiNode parent) {
        String lastToken = parser.getLastToken();
        if ("$".equals(lastToken)) {
            String nameToken = parser.peekFutureToken();
            String nextToken = parser.peekFutureToken(1);
            return isVariableNamePart(nameToken, lastToken, nextToken, parent);
        }
        return false;
    }

    private static boolean isVariableNamePart(String token, String previousToken, String nextToken, WikiNode parent) {
        if (token == null || token.trim().length() <= 0
                || WikiFomating.isFormattingEnd(token, previousToken, nextToken, parent)) {
            return false;
        }
        return true;

    }


    /**
     * Each token is appended to the name. A return of 0 asks for the next token and 1 ends the
     * variable. For "$abc def" the name becomes abc, because the following space is blank.
     */
    @Override
    protected int handleToken(WikiParser parser, String token) {
        if (name == null) {
            name = token;
        } else {
            name += token;
        }
        String nextToken = parser.peekFutureToken();
        String nextNextToken = parser.peekFutureToken(1);
        if (isVariableNamePart(nextToken, token, nextNextToken, this)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void buildWiki(IWikiBuilder b) {
        b.append('$');
        b.append(name);
    }

    private Map<String, String> createParamsMap() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put(WikiVariable.PARAM_NAME, name);
        return params;
    }

    @Override
    public void render(IHTMLBuilder h) {
        // Outside edit mode nothing is rendered. In edit mode the name becomes the image title,
        // and the name map is encoded into the image's id parameters.
        if (h.isForEdit()) {
            String title = name;
            h.appendImage("/cydevia/ria/images/wiki/variable.gif", null, null, title, WikiEditHelper.createIDParamStr(h,
                    WikiVariable.NODE_NAME, createParamsMap()));
        }

    }

}
