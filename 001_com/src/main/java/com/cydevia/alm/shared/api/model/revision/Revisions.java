/*
 * Entry point to revision lookup through getBy, plus a per-repository comparator for ordering
 * revision id strings.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.model.HasSelector;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Revisions extends HasSelector<RevisionSelector<Revision>> {

    /**
     * The repository may be null, and the comparator returned is never null.
     */
    @NotNull
    Comparator<String> comparator(@Nullable String repository);

    @NotNull
    @Override
    RevisionSelector<Revision> getBy();

}
