/*
 * Pairs a message with the data of another macro, which may be any WikiMacro.Data.
 */
package com.cydevia.alm.ui.shared.wiki;

import com.cydevia.portal.shared.wiki.WikiMacro;

public class WikiResultData implements WikiMacro.Data {
    public String message;
    public WikiMacro.Data resultData;
}
