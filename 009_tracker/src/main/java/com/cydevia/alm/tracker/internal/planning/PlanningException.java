/*
 * Checked exception for planning failures, with or without a message.
 */
package com.cydevia.alm.tracker.internal.planning;

public class PlanningException extends Exception {

    public PlanningException() {
    }

    public PlanningException(String s) {
        super(s);
    }
    
}
