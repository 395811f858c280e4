package com.cydevia.alm.shared.api.model.baseline;

import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.HasSelector;

import org.jetbrains.annotations.NotNull;

/**
 * The same selector answers getBy with a Baseline and the existence check with a Boolean.
 */
public interface Baselines extends HasSelector<BaselineSelector<Baseline>>, HasExistenceCheck<BaselineSelector<Boolean>> {

    @NotNull
    @Override
    BaselineSelector<Baseline> getBy();
}
