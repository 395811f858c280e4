package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.model.HasSelector;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike Baselines, this offers no existence check.
 */
public interface Builds extends HasSelector<BuildSelector<Build>> {

    @NotNull
    @Override
    BuildSelector<Build> getBy();
}
