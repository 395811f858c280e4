/*
 * Event access whose single member returns the activities collection.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

import org.jetbrains.annotations.NotNull;

public interface InternalEvents {

    @NotNull
    InternalActivities activities();
}
