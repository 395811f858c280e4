// Stand-in for the host platform's data of one repository revision.
package com.cydevia.platform.service.repository;

public interface IRevisionMetaData {

    /** The revision number as text. */
    String getName();

    /** The revision's log message; the stand-in repository records none. */
    default String getDescription() {
        return null;
    }

    /** When the revision was committed; null where unknown. */
    default java.util.Date getDate() {
        return null;
    }

    /** Who committed the revision; the stand-in repository records no author. */
    default String getAuthor() {
        return null;
    }
}
