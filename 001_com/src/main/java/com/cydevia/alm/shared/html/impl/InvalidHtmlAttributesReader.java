/*
 * Supplies one shared attributes reader that reports no value for any attribute name, for use
 * where no real attributes can be read.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.HtmlAttributesReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InvalidHtmlAttributesReader extends HtmlAttributesReader {
    
    public static final InvalidHtmlAttributesReader INSTANCE = new InvalidHtmlAttributesReader();
    
    private InvalidHtmlAttributesReader() {
        // singleton
    }
    
    @Override
    @Nullable
    public String byName(@NotNull String name) {
        return null;
    }
}
