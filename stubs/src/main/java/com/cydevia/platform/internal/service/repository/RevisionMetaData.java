// Stand-in for the host platform's data of one repository revision, made from the revision's fields.
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.IRevisionMetaData;

import java.util.Date;

public class RevisionMetaData implements IRevisionMetaData {

    private final String name;
    private final String author;
    private final String message;
    private final Date date;

    public RevisionMetaData(String name, String author, String message, Date date) {
        this.name = name;
        this.author = author;
        this.message = message;
        this.date = date;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    @Override
    public String getDescription() {
        return message;
    }

    @Override
    public Date getDate() {
        return date;
    }
}
