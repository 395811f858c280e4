/*
 * Value object that names one occurrence by the element id of its part and an optional TextRange
 * within it. Equality and hashing use both fields, so instances work as map keys or set entries.
 */
package com.cydevia.alm.shared.dle.findandreplace.manager;

import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TextOccurrence {

    @NotNull
    private final String elementId;

    /**
     * May be null; in hashCode a null range contributes 0.
     */
    @Nullable
    private final TextRange textRange;

    public TextOccurrence(@NotNull String elementId, @Nullable TextRange textRange) {
        this.elementId = elementId;
        this.textRange = textRange;
    }

    @NotNull
    public String getElementId() {
        return elementId;
    }

    @Nullable
    public TextRange getTextRange() {
        return textRange;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier scheme; with a null range the result is just elementId.hashCode()
        // * 31.
        return elementId.hashCode() * 31 + (textRange != null ? textRange.hashCode() : 0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TextOccurrence)) {
            return false;
        }
        TextOccurrence textOccurrence = (TextOccurrence) obj;
        if (!ObjectUtils.areEqual(elementId, textOccurrence.elementId)) {
            return false;
        }
        if (!ObjectUtils.areEqual(textRange, textOccurrence.textRange)) {
            return false;
        }
        return true;
    }

}
