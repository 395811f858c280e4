/*
 * Contract for reading an XML element as a series of tokens, each carrying the check-point
 * elements met before it, with baseline save and restore and element insertion.
 */
package com.cydevia.alm.tracker.internal.roundtrip.utils;

import java.util.List;

import org.w3c.dom.Element;

public interface IXmlTokenizer {

    public interface ICheckPointMarker {
        boolean isCheckPoint(Element element);
    }

    interface IToken {
        public String getToken();

        public List<Element> getCheckPoints();
    }

    public IToken nextToken();

    public void createBaseline();

    public void loadBaseline();

    public void insert(Element element, boolean before);

}
