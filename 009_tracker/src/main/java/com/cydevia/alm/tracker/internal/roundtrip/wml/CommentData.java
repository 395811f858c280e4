/*
 * Holds the data read from one docx comment. The WML id is fixed when the object is built. The
 * Cydevia id, author, initials, date and rich text are filled in afterwards through the setters,
 * as CommentReader does.
 */
package com.cydevia.alm.tracker.internal.roundtrip.wml;

import com.cydevia.ooxml.RichText;

import java.math.BigInteger;
import java.util.Date;

public class CommentData {

    /**
     * This is the only value set by the constructor. Every other field stays null until its setter
     * is called.
     */
    private BigInteger wmlId;
    /**
     * Stays null when the comment has no content control tagged id. CommentWml2HtmlVisitor then
     * keys the comment by "_" plus its WML id.
     */
    private String cydeviaId;
    private String author;
    private String initials;
    private Date date;
    private RichText text;

    public CommentData(BigInteger wmlId) {
        this.wmlId = wmlId;
    }

    public BigInteger getWmlId() {
        return wmlId;
    }

    public String getCydeviaId() {
        return cydeviaId;
    }

    public void setCydeviaId(String cydeviaId) {
        this.cydeviaId = cydeviaId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public RichText getText() {
        return text;
    }

    public void setText(RichText text) {
        this.text = text;
    }

}
