/*
 * Gives a transaction its entry point to activities. It builds one ProxyActivities in the
 * constructor and returns that same instance from every activities() call.
 */
package com.cydevia.alm.server.api.model.activity;

import com.cydevia.alm.shared.api.model.activity.internal.InternalActivities;
import com.cydevia.alm.shared.api.model.activity.internal.InternalEvents;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;

public class ProxyEvents implements InternalEvents {

    private final ProxyActivities activities;

    public ProxyEvents(@NotNull ReadOnlyTransaction transaction) {
        this.activities = new ProxyActivities(transaction);
    }

    @NotNull
    @Override
    public InternalActivities activities() {
        return activities;
    }
}
