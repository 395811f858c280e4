/*
 * Adapts a tracker Decorator to DleDecorator. The action count passes through unchanged, and each
 * work item reference is converted to its URI before a decoration is requested.
 */
package com.cydevia.alm.shared.dle.decorators;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.sun.istack.internal.Nullable;

import org.jetbrains.annotations.NotNull;

public class DleDecoratorProxy implements DleDecorator {

    private final Decorator decorator;

    public DleDecoratorProxy(@NotNull Decorator decorator) {
        super();
        this.decorator = decorator;
    }

    @Override
    public int getMaxDecorationActionsCount() {
        return decorator.getMaxDecorationActionsCount();
    }

    @Override
    @Nullable
    public Decoration getDecoration(@NotNull WorkItemReference reference) {
        // The reference becomes its URI, and the second argument is always passed as null.
        return decorator.getDecoration(JSWorkItem.getSubteraURI(reference), null);
    }
}
