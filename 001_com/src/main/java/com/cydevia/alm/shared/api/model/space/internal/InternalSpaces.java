/*
 * Narrows getBy from SpaceSelector<? extends Space> to SpaceSelector<InternalSpace>, so lookups
 * return InternalSpace without a cast.
 */
package com.cydevia.alm.shared.api.model.space.internal;

import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.shared.api.model.space.Spaces;

import org.jetbrains.annotations.NotNull;

public interface InternalSpaces extends Spaces {

    @NotNull
    SpaceSelector<InternalSpace> getBy();

}
