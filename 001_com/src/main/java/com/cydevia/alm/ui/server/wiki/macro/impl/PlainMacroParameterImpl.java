/*
 * Holds one macro parameter as a trimmed name and value, given either separately or split out of a
 * single "name=value" text.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlainMacroParameterImpl implements PlainMacroParameter {
    
    @NotNull
    private final String name;

    /**
     * May be {@code null} if the parameter was created without a value.
     */
    private final String value;
    
    public PlainMacroParameterImpl(@Nullable final String name, @Nullable final String value) {
        this.name = StringUtils.getNotNullTrimmed(name);
        this.value = value != null ? value.trim() : null;
    }
    
    public PlainMacroParameterImpl(@NotNull final String parameter) {
        // Splits at the first '=' only, so "a = b=c" gives name "a" and value "b=c". Text without
        // '=' becomes an unnamed parameter whose value is the whole trimmed text.
        final int index = parameter.indexOf('=');
        if (index < 0) {
            name = "";
            value = parameter.trim();
        } else {
            name = parameter.substring(0, index).trim();
            value = parameter.substring(index + 1).trim();
        }
    }
    
    @Override
    @NotNull
    public String getName() {
        return name;
    }
    
    @Override
    @NotNull
    public String getValue() {
        return value;
    }
}
