/*
 * Fluent lookup of revisions: repository narrows the selector and returns it, while id, reference
 * and the two date bounds produce the result T.
 */
package com.cydevia.alm.shared.api.model.revision;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RevisionSelector<T> {

    /**
     * Accepts null for the repository name.
     */
    @NotNull
    RevisionSelector<T> repository(@Nullable String repositoryName);

    @NotNull
    T id(@NotNull String id);

    @NotNull
    T reference(@NotNull RevisionReference reference);

    @NotNull
    T dateOrBefore(@NotNull Date date);

    @NotNull
    T dateOrAfter(@NotNull Date date);

}
