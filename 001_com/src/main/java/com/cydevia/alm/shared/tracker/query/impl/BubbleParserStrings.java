/*
 * Declares one string constant, HAS_VALUE, whose value equals its name.
 */
package com.cydevia.alm.shared.tracker.query.impl;

public interface BubbleParserStrings {

    public static final String HAS_VALUE = "HAS_VALUE";

}
