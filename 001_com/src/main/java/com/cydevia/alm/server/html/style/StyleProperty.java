package com.cydevia.alm.server.html.style;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.css.sac.LexicalUnit;

/**
 * CSS property wrapper. Can contains complex value especially expressed by several values.
 */
public final class StyleProperty {

    @NotNull
    private final String name;

    @NotNull
    private final LexicalUnit value;

    private final boolean important;

    public StyleProperty(@NotNull String name, @NotNull LexicalUnit value, boolean important) {
        this.name = name;
        this.value = value;
        this.important = important;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public LexicalUnit getValue() {
        return value;
    }

    /**
     * True when the value is a chain of several units, such as "1px solid red", rather than a
     * single unit.
     */
    public boolean hasMoreValues() {
        if (value.getNextLexicalUnit() != null) {
            return true;
        }
        return false;
    }

    /**
     * Return enumeration of property values.
     */
    @NotNull
    public ImmutableStrictList<LexicalUnit> getValues() {
        return getValuesAsList(value);
    }

    @NotNull
    private static ImmutableStrictList<LexicalUnit> getValuesAsList(LexicalUnit value) {
        // Walks the getNextLexicalUnit chain from the given unit and keeps every unit in order; a
        // null start yields an empty list.
        List<LexicalUnit> values = new ArrayList<LexicalUnit>(4);

        LexicalUnit currentValue = value;
        while (currentValue != null) {
            values.add(currentValue);
            currentValue = currentValue.getNextLexicalUnit();
        }

        return new ImmutableStrictList<LexicalUnit>(values);
    }

    /**
     * Return enumeration of property sub-values of first property value.
     */
    @NotNull
    public ImmutableStrictList<LexicalUnit> getSubValues() {
        return getSubValuesOf(value);
    }

    /**
     * Return enumeration of sub-values of the given value.
     */
    @NotNull
    public static ImmutableStrictList<LexicalUnit> getSubValuesOf(LexicalUnit value) {
        // Uses the sub-values of this unit only, not of the units chained after it.
        return getValuesAsList(value.getSubValues());
    }

    /**
     * Return enumeration of parameters of first property value.
     */
    @NotNull
    public ImmutableStrictList<LexicalUnit> getParameters() {
        return getParametersOf(value);
    }

    /**
     * Return enumeration of parameters of the given value.
     */
    @NotNull
    public static ImmutableStrictList<LexicalUnit> getParametersOf(LexicalUnit value) {
        // Parameters are the arguments of a function-like unit; they come from the given unit, not
        // from the ones that follow it.
        return getValuesAsList(value.getParameters());
    }

    public boolean isImportant() {
        return important;
    }

}
