/*
 * Base contract for conditions: a label, a preview text and a copy.
 */
package com.cydevia.portal.shared.condition;

public interface ICondition {
    public String getLabel();

    public String getPreview();

    public ICondition cloneCondition();
}
