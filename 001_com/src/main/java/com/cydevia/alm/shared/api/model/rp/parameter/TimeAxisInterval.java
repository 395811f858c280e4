/*
 * A span between a start and an end point that can be written as a Lucene query.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface TimeAxisInterval {

    @NotNull TimeAxisPoint start();

    @NotNull TimeAxisPoint end();

    @NotNull String asLuceneQuery();
}
