/*
 * Lets a parameter render itself as a Lucene fragment and as an SQL fragment.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface ParameterUsableInQuery {

    @NotNull String toLucene();

    @NotNull String toSql();
}
