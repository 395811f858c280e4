/*
 * Subclasses GWT's DateTimeFormat with a public constructor that takes a pattern and locale format
 * info.
 */
package com.cydevia.reina.web.shared;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormatInfo;

public class JSDateTimeFormat extends DateTimeFormat
{
    public JSDateTimeFormat(String pattern, DateTimeFormatInfo dtfi) {
        super(pattern, dtfi);
    }
}
