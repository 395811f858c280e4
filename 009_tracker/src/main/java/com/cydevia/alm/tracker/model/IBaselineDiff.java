package com.cydevia.alm.tracker.model;

import org.jetbrains.annotations.Nullable;

/**
 * Every getter is nullable, so any diff section may be absent and callers must null-check each
 * one. The custom fields section is deprecated.
 */
public interface IBaselineDiff {
    
    /**
     * Returns difference between file time points (created and changed dates)
     * @return diff info 
     */
    @Nullable
    ITypeInfo getTimePointDiff();
    
    /**
     * Returns difference between category 
     * @return diff info 
     */
    @Nullable
    ITypeInfo getCategoryDiff();
    
    /**
     * Returns difference between work item details (Id, type, title) 
     * @return diff info 
     */
    @Nullable
    ITypeInfo getWorkItemDiff();
    
    /**
     * Returns difference between plan (in_plan and suspect etc) for the object 
     * @return diff info 
     */
    @Nullable
    ITypeInfo getPlanDiff();
    
    /**
     * Returns difference between custom fields for the object 
     * @return diff info 
     */
    @Nullable
    @Deprecated
    ITypeInfo getCustomFieldsDiff();

}
