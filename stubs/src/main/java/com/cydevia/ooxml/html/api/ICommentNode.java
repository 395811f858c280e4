// Stand-in for the host OOXML library's HTML-to-Word node of a document comment (a span whose id is "<product>-comment:<ID>"),
// written as a Word comment with the author, initials, date and content the visitor sets.
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.html.wml.WmlPackage;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public interface ICommentNode {

    String getCommentId();

    void setCommentId(String commentId);

    /** The package the comment is written into (its content is parsed against it). */
    WmlPackage getContext();

    /** The comment is left out of the Word document. */
    void setIgnored();

    void setAuthorName(String authorName);

    void setInitials(String initials);

    void setDate(XMLGregorianCalendar date);

    /** The comment's block content (paragraphs). */
    void setContent(List<Object> content);

    /** A reply to this comment, written after it. */
    ICommentNode createChildComment();
}
