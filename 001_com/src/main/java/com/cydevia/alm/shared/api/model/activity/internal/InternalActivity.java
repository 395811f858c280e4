/*
 * A single activity, giving its field values through get and its permissions through can.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

import org.jetbrains.annotations.NotNull;

public interface InternalActivity {

    @NotNull
    ActivityFields get();

    @NotNull
    ActivityPermission can();
}
