// Stand-in for the host's serializer of wiki pages: its date format of the pages' dates ("created").
package com.cydevia.usdp.persistence.document.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class XWikiSerializator {

    /** The format of the dates written to wiki pages. */
    public static final DateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private XWikiSerializator() {
    }
}
