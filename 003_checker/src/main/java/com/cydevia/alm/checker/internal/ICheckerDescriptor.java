package com.cydevia.alm.checker.internal;

import com.cydevia.alm.checker.IChecker;

/**
 * Basic information and construction data for a checker.
 */
public interface ICheckerDescriptor {

    String getId();

    String getLabel();

    /**
     * Used by the job unit without a null check, so it must return a checker.
     */
    IChecker getChecker();

}
