/*
 * Adds a non-null signatures mode to workflow objects, one of the three SignaturesMode values OFF,
 * AUTO and ON.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IWorkflowObject;

import org.jetbrains.annotations.NotNull;

public interface IInternalWorkflowObject extends IWorkflowObject {
    
    /**
     * @return signature mode storage field
     */
    @NotNull
    SignaturesMode getSignaturesMode();
    
    public static enum SignaturesMode {
        OFF, AUTO, ON;
    }

}
