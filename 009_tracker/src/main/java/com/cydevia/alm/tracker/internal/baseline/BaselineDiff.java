/*
 * Immutable, serializable holder for one baseline comparison, keeping one ITypeInfo result each
 * for time points, categories, work items and plans. Any of the four may be null, and the getters
 * return the stored values unchanged.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.alm.tracker.model.ITypeInfo;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class BaselineDiff implements IBaselineDiff, Serializable {

    private static final long serialVersionUID = -6534484823378524068L;

    @Nullable
    private final ITypeInfo timepoints;

    @Nullable
    private final ITypeInfo categories;

    @Nullable
    private final ITypeInfo wis;

    @Nullable
    private final ITypeInfo plans;

    /**
     * Arguments are stored as given, with no copying and no null checks.
     */
    public BaselineDiff(@Nullable ITypeInfo timepoints, @Nullable ITypeInfo categories, @Nullable ITypeInfo wis,
            @Nullable ITypeInfo plans) {
        this.timepoints = timepoints;
        this.categories = categories;
        this.wis = wis;
        this.plans = plans;
    }

    @Override
    @Nullable
    public ITypeInfo getTimePointDiff() {
        return timepoints;
    }

    @Override
    @Nullable
    public ITypeInfo getCategoryDiff() {
        return categories;
    }

    @Override
    @Nullable
    public ITypeInfo getWorkItemDiff() {
        return wis;
    }

    @Override
    @Nullable
    public ITypeInfo getPlanDiff() {
        return plans;
    }

    /**
     * Custom fields are not tracked by this class, so this getter returns null for every instance
     * whatever the constructor received.
     */
    @Override
    @Nullable
    public ITypeInfo getCustomFieldsDiff() {
        return null;
    }

}
