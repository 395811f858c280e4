/*
 * Base contract of every page parameter: a label, plus a generic Builder whose setters return B
 * for chaining and whose build() yields P.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface RichPageParameter {

    @NotNull String label();

    interface Builder<P extends RichPageParameter, B extends Builder> {

        @NotNull B dependencySource(boolean dependencySource);

        @NotNull B dependencyTarget(boolean dependencyTarget);

        @NotNull P build();
    }

}
