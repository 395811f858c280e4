/*
 * Base for baseline selectors: ids checks both arguments, builds a BaselineReference and passes it
 * to reference, which each subclass implements to produce the result.
 */
package com.cydevia.alm.server.api.model.baseline;

import com.cydevia.alm.shared.api.model.baseline.BaselineReference;
import com.cydevia.alm.shared.api.model.baseline.BaselineSelector;

import org.jetbrains.annotations.NotNull;

public abstract class BaselineSelectorImpl<T> implements BaselineSelector<T> {

  @Override
  @NotNull
  public final T ids(@NotNull String projectId, @NotNull String id) {
    // @NotNull is not enforced at runtime, so explicit checks report which argument was null.
    if (projectId == null) {
      throw new IllegalArgumentException("'projectId' is null");
    }
    if (id == null) {
      throw new IllegalArgumentException("'id' is null");
    }
    return reference(new BaselineReference(projectId, id));
  }

}
