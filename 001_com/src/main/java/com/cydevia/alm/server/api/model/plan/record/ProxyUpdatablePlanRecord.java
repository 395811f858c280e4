/*
 * Wraps a plan record as an UpdatablePlanRecord; the constructor accepts the record but keeps no
 * field for it.
 */
package com.cydevia.alm.server.api.model.plan.record;

import com.cydevia.alm.shared.api.model.plan.record.UpdatablePlanRecord;
import com.cydevia.alm.tracker.model.IPlanRecord;

import org.jetbrains.annotations.NotNull;

public class ProxyUpdatablePlanRecord implements UpdatablePlanRecord {
    public ProxyUpdatablePlanRecord(@NotNull IPlanRecord record) {}
}
