/*
 * A content builder with an added finished call; HtmlContentBuilder.createNewFragmentBuilder
 * returns one.
 */
package com.cydevia.alm.shared.api.utils.html;

public interface HtmlFragmentBuilder extends HtmlContentBuilder {
    
    void finished();
}
