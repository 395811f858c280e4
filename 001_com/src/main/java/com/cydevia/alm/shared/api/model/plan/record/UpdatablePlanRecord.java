/*
 * Writable form of a plan record; it adds no members to PlanRecord.
 */
package com.cydevia.alm.shared.api.model.plan.record;

public interface UpdatablePlanRecord extends PlanRecord {

}
