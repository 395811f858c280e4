/*
 * Forbidden-character strings, one per kind of name; each character is checked on its own. Java
 * escapes apply, so "\\" is one backslash and "\t", "\n" and "\r" are single control characters.
 * ID_CHARS differs from SHORTCUT_CHARS by also forbidding '&' and space.
 */
package com.cydevia.alm.ui.client;

public interface InvalidCharsConstants {
    public final String SHORTCUT_CHARS = "!\"#$%'()*+,/:;<=>?[\\]^`{|}~\t\n\r";
    public final String ID_CHARS = "!\"#$%&'()*+,/: ;<=>?[\\]^`{|}~\t\n\r";
    public final String LIVEDOC_CHARS = "\\/:*\"<>|~!@#$?%^&*()+`,=";
    public final String PLAN_CHARS = "\\/.:*\"<>|~!@#$?%^&'*()+`,= \t\n\r{};[]";
    public final String TEST_RUN_CHARS = "\\/.:*\"<>|~!@#$?%^&'*()+`,=\t\n\r";
    public final String DOCUMENT_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,={}[];'\t\n\r";
    public final String FILE_CHARS = "\\/:*?\"<>|;`~'#";
    public final String RICH_PAGES_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,=\t\n\r";
    public final String RICH_PAGE_PARAMETERS_CHARS = "\\/.:*\"<>|~!@#$?%^&*()+`,=\t\n\r ";
}
