/*
 * Marker interface for plan records; it declares no members of its own.
 */
package com.cydevia.alm.shared.api.model.plan.record;

public interface PlanRecord {
    
}
