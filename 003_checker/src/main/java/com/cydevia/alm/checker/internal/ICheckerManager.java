package com.cydevia.alm.checker.internal;

import java.util.List;

/**
 * This is a manager with all available/registered checkers.
 */
public interface ICheckerManager {

    /**
     * @return the list of descriptors of registered checkers
     */
    List getCheckers();
}
