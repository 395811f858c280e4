/*
 * Adds text matching operators to simple field conditions: phrase containment and its negation,
 * and word-based matching over all, some or none of the given words.
 */
package com.cydevia.portal.shared.condition;

public interface IStringFieldCondition extends ISimpleFieldCondition {
    public final static String OPERATOR_CONTAINS_PHRASE = "contains phrase";
    public final static String OPERATOR_NOT_CONTAINS_PHRASE = "not contains phrase";
    public final static String OPERATOR_CONTAINS_ALL_WORDS = "contains all words";
    public final static String OPERATOR_CONTAINS_SOME_WORDS = "contains some of the words";
    public final static String OPERATOR_NOT_CONTAINS_ALL_WORDS = "not contains all words";
    public final static String OPERATOR_NOT_CONTAINS_ANY_WORDS = "not contains any of the words";
}
