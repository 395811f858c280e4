/*
 * Describes one operator's values: how many, which editor class edits each, and allowed choices.
 */
package com.cydevia.portal.shared.condition;

import java.util.List;

public interface ISimpleOperatorDetails {
    public int valuesCount();

    public String getValueEditorClassName(int valueIndex, String frameworkName);

    public List getAllowedValues(int valueIndex);
}
