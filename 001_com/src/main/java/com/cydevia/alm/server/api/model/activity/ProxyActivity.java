/*
 * Wraps one service Activity for the shared API. Field access goes to a ProxyActivityFields built
 * once in the constructor. Permission checks are forwarded to the service, keyed by the activity's
 * global id.
 */
package com.cydevia.alm.server.api.model.activity;

import com.cydevia.alm.shared.api.model.activity.internal.ActivityFields;
import com.cydevia.alm.shared.api.model.activity.internal.ActivityPermission;
import com.cydevia.alm.shared.api.model.activity.internal.InternalActivity;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.IActivityStreamService;

import org.jetbrains.annotations.NotNull;

public class ProxyActivity implements InternalActivity {
    @NotNull
    private final IActivityStreamService service;
    @NotNull
    private final Activity activity;
    /**
     * Created once, so get returns the same instance on every call.
     */
    private final ActivityFields fields;

    public ProxyActivity(@NotNull ReadOnlyTransaction transaction, @NotNull IActivityStreamService service, @NotNull Activity activity) {
        this.fields = new ProxyActivityFields(transaction, activity);
        this.service = service;
        this.activity = activity;
    }

    @NotNull
    @Override
    public ActivityFields get() {
        return fields;
    }

    @NotNull
    @Override
    public ActivityPermission can() {
        // Builds a new object per call, and its methods query the service each time they are
        // invoked. The answers therefore reflect permissions when each method runs, not when can()
        // was called.
        return new ActivityPermission() {
            @Override
            public boolean currentUserAddComment() {
                return service.canCurrentUserAddComment(activity.getGlobalId());
            }

            @Override
            public boolean comment() {
                return service.canComment(activity.getGlobalId());
            }
        };
    }
}
