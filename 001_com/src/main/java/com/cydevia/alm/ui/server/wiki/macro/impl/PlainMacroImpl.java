/*
 * Parses macro markup into a name and an ordered list of parameters, or builds the same shape from
 * a name and a map. Text parsing drops the first and last characters and takes everything before
 * the first colon as the name. It splits the rest on unescaped pipes and hands each piece to
 * PlainMacroParameterImpl, which splits it into name and value.
 */
package com.cydevia.alm.ui.server.wiki.macro.impl;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlainMacroImpl implements PlainMacro {
    
    /**
     * Set by parse or by the map constructor. Stays null when the text is shorter than three
     * characters.
     */
    private String macroName;
    
    @NotNull
    private final IterableWithSize<PlainMacroParameter> parameters;
    
    public PlainMacroImpl(@NotNull final String macroText) {
        parameters = parse(macroText);
    }
    
    public PlainMacroImpl(@NotNull final String macroName, @NotNull final Map<String, String> parameters) {
        this.macroName = macroName;
        List<PlainMacroParameter> list = new ArrayList<PlainMacroParameter>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Each entry is turned back into "key=value" text and reparsed. The value is therefore
            // trimmed, a key containing '=' is split at its first '=', and a null key or value
            // becomes the text "null".
            list.add(new PlainMacroParameterImpl(new StringBuilder(String.valueOf(entry.getKey())).append("=").append(entry.getValue()).toString()));
        }
        this.parameters = new StrictListImpl<PlainMacroParameter>(list);
    }
    
    private IterableWithSize<PlainMacroParameter> parse(@NotNull final String macroText) {
        // Text shorter than three characters has nothing between the two outer characters; for
        // example, "{}" gives no name and no parameters.
        if (macroText.length() < 3) {
            return createEmptyParametersList();
        }
        
        // Only the outer characters are removed, whatever they are. For example, "{x:a=1|b=2}"
        // gives the body "x:a=1|b=2" and then the name "x".
        final String macroBody = macroText.substring(1, macroText.length() - 1);
        final int nameSeparator = macroBody.indexOf(':');
        if (nameSeparator < 0) {
            // Without a colon, the whole trimmed body is the name and there are no parameters.
            macroName = macroBody.trim();
            return createEmptyParametersList();
        }
        
        macroName = macroBody.substring(0, nameSeparator).trim();
        String macroParameters = macroBody.substring(nameSeparator + 1);
        if (macroText.length() < 1) {
            return createEmptyParametersList();
        }
        
        final List<PlainMacroParameter> list = new ArrayList<PlainMacroParameter>();
        int nameBegin = 0;
        boolean slash = false;
        // split on '|' unless it is escaped by a preceding backslash
        for (int i = 0; i < macroParameters.length(); i++) {
            final char c = macroParameters.charAt(i);
            // For example, "a=1|b\|c" yields "a=1" and "b\|c". The backslash stays in the value
            // rather than being removed.
            if (c == '|' && !slash) {
                list.add(new PlainMacroParameterImpl(macroParameters.substring(nameBegin, i)));
                nameBegin = i + 1;
            }
            if (c == '\\') {
                // A backslash flips the escape flag, so a doubled backslash cancels itself: in
                // "a\\|b" the pipe still splits.
                slash = slash ? !slash : true;
            } else {
                slash = false;
            }
        }

        // The text after the last separator is always added. An empty parameter section, or a
        // trailing pipe, therefore still yields one parameter with an empty name and value.
        list.add(new PlainMacroParameterImpl(macroParameters.substring(nameBegin, macroParameters.length())));
        return new StrictListImpl<PlainMacroParameter>(list);
    }
    
    private static StrictListImpl<PlainMacroParameter> createEmptyParametersList() {
        return new StrictListImpl<PlainMacroParameter>(Collections.<PlainMacroParameter>emptyList());
    }
    
    @Override
    public String getName() {
        return macroName;
    }
    
    @Override
    public IterableWithSize<PlainMacroParameter> getParameters() {
        return parameters;
    }
}
