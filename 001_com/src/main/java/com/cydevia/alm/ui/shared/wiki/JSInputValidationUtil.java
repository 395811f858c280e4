/*
 * Checks text against a fixed set of characters that may not appear in an id.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.reina.web.shared.JSSharedUtil;

public class JSInputValidationUtil {

    public static String ID_INVALID_CHARS = "\\ /:*?\"<>|#';$^`%~\t\r\n!-";
    public static String ID_INVALID_CHARS_UI = "\\/:*?\"<>|#';$^`%~!-";

    public JSInputValidationUtil() {
    }

    /**
     * Returns false for empty text or when any character of ID_INVALID_CHARS occurs, e.g. "a-b"
     * fails on '-'; the UI set omits space, tab, CR and LF but is not checked here.
     */
    public static boolean validateTextForInvalidChars(String text) {
        if (JSSharedUtil.isEmptyString(text)) {
            return false;
        }
        for (int i = 0; i < ID_INVALID_CHARS.length(); i++) {
            if (text.indexOf(ID_INVALID_CHARS.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

}
