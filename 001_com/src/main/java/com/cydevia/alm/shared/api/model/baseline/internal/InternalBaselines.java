package com.cydevia.alm.shared.api.model.baseline.internal;

import com.cydevia.alm.shared.api.model.baseline.Baseline;
import com.cydevia.alm.shared.api.model.baseline.Baselines;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Baselines that can also be searched by query.
 */
public interface InternalBaselines extends Baselines {

    /**
     * Baselines matching the query, sorted, at most resultLimit of them.
     */
    @NotNull
    IterableWithSize<Baseline> searchBaseline(@NotNull String query, @Nullable String sort, int resultLimit);
}
