/*
 * Exposes a TestsConfiguration through getters that each forward to the wrapped object: templates,
 * defect creation limits, field copy maps, result and status enum ids and several flags. The only
 * conversion is the defect reuse type, returned as its enum constant name rather than the enum
 * itself. The wrapper holds no state of its own, so every value reflects the delegate at call
 * time.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.alm.tracker.TestsConfiguration;

import java.util.LinkedHashMap;

public class TestsConfigurationWrapper
{

    /**
     * Must be non-null: every getter dereferences it, and the constructor does not check.
     */
    private TestsConfiguration delegate;

    public TestsConfigurationWrapper(TestsConfiguration delegate)
    {
        this.delegate = delegate;
    }

    public String getDefectTemplate()
    {
        return delegate.getDefectTemplate();
    }

    public String getTestCaseTemplate()
    {
        return delegate.getTestCaseTemplate();
    }

    public String getTestRunTemplate()
    {
        return delegate.getTestRunTemplate();
    }

    public String getDefectToTestCaseLinkRoleId()
    {
        return delegate.getDefectToTestCaseLinkRoleId();
    }

    public String getDefectWorkItemType()
    {
        return delegate.getDefectWorkItemType();
    }

    public String getDefectsProject()
    {
        return delegate.getDefectsProject();
    }

    /**
     * Uses the enum's name(), so the string equals the constant's declared name; a null reuse type
     * from the delegate makes this throw NullPointerException.
     */
    public String getDefectReuseType()
    {
        return delegate.getDefectReuseType().name();
    }

    /**
     * Returns the map object the delegate returns; no copy is made here, so the LinkedHashMap
     * keeps its insertion order.
     */
    public LinkedHashMap<String, String> getFieldsToCopyFromTestCaseToDefect()
    {
        return delegate.getFieldsToCopyFromTestCaseToDefect();
    }

    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToLinkedDefect()
    {
        return delegate.getFieldsToCopyFromTestRunToLinkedDefect();
    }

    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToNewDefect()
    {
        return delegate.getFieldsToCopyFromTestRunToNewDefect();
    }

    /**
     * Kept boxed like the delegate's value, so a null is passed through rather than unboxed.
     */
    public Integer getMaxCreatedDefects()
    {
        return delegate.getMaxCreatedDefects();
    }

    public Integer getMaxCreatedDefectsPercent()
    {
        return delegate.getMaxCreatedDefectsPercent();
    }

    public String getResultErrorEnumId()
    {
        return delegate.getResultErrorEnumId();
    }

    public String getResultFailedEnumId()
    {
        return delegate.getResultFailedEnumId();
    }

    public String getResultPassedEnumId()
    {
        return delegate.getResultPassedEnumId();
    }

    public String getStatusErrorEnumId()
    {
        return delegate.getStatusErrorEnumId();
    }

    public String getStatusFailedEnumId()
    {
        return delegate.getStatusFailedEnumId();
    }

    public String getStatusOkEnumId()
    {
        return delegate.getStatusOkEnumId();
    }

    public String getSummaryDefectSeverity()
    {
        return delegate.getSummaryDefectSeverity();
    }

    public String getTestCaseIdCustomField()
    {
        return delegate.getTestCaseIdCustomField();
    }

    public String getTestCaseWorkItemType()
    {
        return delegate.getTestCaseWorkItemType();
    }

    public boolean isDefectAutoAssignementEnabled()
    {
        return delegate.isDefectAutoAssignementEnabled();
    }

    public boolean isRetestAllowed()
    {
        return delegate.isRetestAllowed();
    }
    
    public String getTestCaseTestResultFieldId()
    {
        return delegate.getTestCaseTestResultFieldId();
    }
    
    public String getTestCaseTestCommentFieldId()
    {
        return delegate.getTestCaseTestCommentFieldId();
    }

    public boolean isTestRunsGeneratedIdEnabled()
    {
        return delegate.isTestRunsGeneratedIdEnabled();
    }

}
