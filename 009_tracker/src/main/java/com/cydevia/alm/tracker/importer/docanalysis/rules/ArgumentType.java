/*
 * Maps each kind of rule argument to a display id and back. fromString compares ids exactly and
 * case-sensitively, and throws IllegalArgumentException for null or unknown text.
 */
package com.cydevia.alm.tracker.importer.docanalysis.rules;

public enum ArgumentType {
    STYLE("Style"), REGEX("Regex"), STRING("String");

    private String id;

    ArgumentType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }

    public static ArgumentType fromString(String s) {
        if (STYLE.toString().equals(s)) return STYLE;
        if (REGEX.toString().equals(s)) return REGEX;
        if (STRING.toString().equals(s)) return STRING;

        throw new IllegalArgumentException("unknown argument type: " + s);
    }
}
