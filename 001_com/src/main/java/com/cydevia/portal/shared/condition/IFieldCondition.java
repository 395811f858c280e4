/*
 * Condition bound to one field by id and display label; it names an editor class for each UI
 * framework, Reina or SWT.
 */
package com.cydevia.portal.shared.condition;

public interface IFieldCondition extends ICondition {
    public final static String FRAMEWORK_REINA = "Reina";
    public final static String FRAMEWORK_SWT = "SWT";

    public String getFieldId();

    public void setFieldId(String fieldId);

    public String getFieldLabel();

    public void setFieldLabel(String fieldLabel);

    public String getEditorClassName(String frameworkName);
}
