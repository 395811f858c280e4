/*
 * Plain holder that the tokenizer returns: the token text and the check-point elements collected
 * while reading it. The tokenizer returns null instead of a token whose text and list are both
 * empty.
 */
package com.cydevia.alm.tracker.internal.roundtrip.utils;

import java.util.List;

import org.w3c.dom.Element;

public class Token implements IXmlTokenizer.IToken {

    private String token;
    private List<Element> checkPoints;

    public Token(String token, List<Element> checkPoints) {
        this.token = token;
        this.checkPoints = checkPoints;
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public List<Element> getCheckPoints() {
        return this.checkPoints;
    }

    /**
     * Shows the quoted text and the check-point count, for example 'a' [1].
     */
    @Override
    public String toString() {
        return new StringBuilder("'").append(token).append("' [").append(checkPoints.size()).append("]").toString();
    }

}
