/*
 * Named character sets marked invalid for each kind of name: shortcuts, ids, LiveDocs, plans, test
 * runs, documents, files, rich pages and rich page parameters. The sets differ slightly; for
 * example, the rich page parameter set is the rich page set plus a space.
 */
package com.cydevia.alm.tracker.internal;

public interface InvalidCharsConstants {

    public static final String SHORTCUT_CHARS = "!\"#$%'()*+,/:;<=>?[\\]^`{|}~\t\n\r";
    public static final String ID_CHARS = "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r";
    public static final String LIVEDOC_CHARS = "\\/:*\"<>|~!@#$?%^&*()+`,=";
    public static final String PLAN_CHARS = "\\/.:*\"<>|~!@#$?%^&'*()+`,= \t\n\r{};[]";
    public static final String TEST_RUN_CHARS = "\\/.:*\"<>|~!@#$?%^&'*()+`,=\t\n\r";
    public static final String DOCUMENT_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,={}[];'\t\n\r";
    public static final String FILE_CHARS = "\\/:*?\"<>|;`~'#";
    public static final String RICH_PAGES_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,=\t\n\r";
    public static final String RICH_PAGE_PARAMETERS_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,=\t\n\r ";
}
