/*
 * Maps a read-only string-to-string revisions map to a read-only map from string keys to
 * parameters.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import org.jetbrains.annotations.NotNull;

public interface RichPageParameters {

    @NotNull ReadOnlyStrictMap<String, RichPageParameter> get(@NotNull ReadOnlyStrictMap<String, String> revisionsMap);
}
