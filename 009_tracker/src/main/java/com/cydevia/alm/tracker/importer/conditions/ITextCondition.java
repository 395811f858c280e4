package com.cydevia.alm.tracker.importer.conditions;

import com.cydevia.core.util.types.Text;

/**
 * Condition on a piece of (rich) text, e.g. the content of a cell, with an optional argument.
 */
public interface ITextCondition {

    /**
     * ContainsWordsTextCondition returns false for a null text or argument.
     */
    boolean isSatisfied(Text text, String argument);
}
