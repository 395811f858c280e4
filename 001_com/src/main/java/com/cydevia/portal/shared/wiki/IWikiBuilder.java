/*
 * Receives wiki source text piece by piece and controls line starts and trailing spaces.
 */
package com.cydevia.portal.shared.wiki;

public interface IWikiBuilder {
    void append(String text);
    void append(char ch);
    String toString();
    void removeEndingSpaces();
    void forceStartOfLine(boolean start);
}
