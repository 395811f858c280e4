/*
 * Adapts the activity stream service to the shared InternalActivities API. Each activity obtained
 * by id or by search is wrapped in a ProxyActivity bound to this transaction and service. search
 * returns a fluent selector: its setters store criteria, and get runs the service query with
 * whatever values are set at that moment.
 */
package com.cydevia.alm.server.api.model.activity;

import com.cydevia.alm.shared.api.model.activity.internal.ActivitySelector;
import com.cydevia.alm.shared.api.model.activity.internal.InternalActivities;
import com.cydevia.alm.shared.api.model.activity.internal.InternalActivity;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.ui.server.tracker.ActivityDataServiceImpl;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyActivities implements InternalActivities {

    @NotNull
    private final ReadOnlyTransaction transaction;
    /**
     * Obtained once in the constructor and shared by every ProxyActivity this object creates.
     */
    private final IActivityStreamService service;

    public ProxyActivities(@NotNull ReadOnlyTransaction transaction) {

        this.transaction = transaction;
        service = new ActivityDataServiceImpl().getActivityService();
    }

    @Nullable
    @Override
    public InternalActivity byId(@NotNull String globalId) {
        // Always builds a new wrapper around whatever the service returns for the global id.
        return new ProxyActivity(transaction, service, service.getActivity(globalId));
    }

    @NotNull
    @Override
    public ActivitySelector search() {
        // Each search call gets a fresh selector with its own state. Setters return the same
        // selector for chaining, and their order does not matter.
        return new ActivitySelector() {

            private String query;
            private String project;
            // Stays 0 unless count(int) is called, and is passed to the service unchanged.
            private int count;

            @Override
            @NotNull
            public ActivitySelector query(@Nullable String value) {
                query = value;
                return this;
            }

            @Override
            @NotNull
            public ActivitySelector project(@Nullable String value) {
                project = value;
                return this;
            }

            @Override
            @NotNull
            public IterableWithSize<InternalActivity> get() {
                StrictListImpl<InternalActivity> result = new StrictListImpl<>();

                List<Activity> activities;

                // A project narrows the listing to that project. With no project, the global
                // context for "default" is listed instead, and the query text is passed through in
                // both branches.
                if (project != null) {
                    activities = service.listProjectActivities(project, query, count);
                } else {
                    IContextId global = ContextId.getGlobalContextId("default");
                    activities = service.listActivities(global, query, count);
                }

                for (Activity activity : activities) {
                    result.add(new ProxyActivity(transaction, service, activity));
                }
                // Wrappers are collected in order, then converted with toImmutable before being
                // returned.
                return result.toImmutable();
            }

            @Override
            @NotNull
            public ActivitySelector count(int value) {
                count = value;
                return this;
            }
        };
    }
}
