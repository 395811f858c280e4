/*
 * Field type for plan records that adds nothing beyond the base Field contract.
 */
package com.cydevia.alm.shared.api.model.plan.record;

import com.cydevia.alm.shared.api.model.fields.Field;

public interface PlanRecordsField extends Field {

}
