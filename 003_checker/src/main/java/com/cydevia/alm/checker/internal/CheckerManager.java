package com.cydevia.alm.checker.internal;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of checker manager which holds an unmodifiable list of checker descriptors.
 */
public class CheckerManager implements ICheckerManager {

    private List checkers;

    public List getCheckers() {
        return checkers;
    }

    public void setCheckers(List checkers) {
        // Wraps the given list, so callers of getCheckers cannot modify it; passing null fails
        // here.
        this.checkers = Collections.unmodifiableList(checkers);
    }
}
