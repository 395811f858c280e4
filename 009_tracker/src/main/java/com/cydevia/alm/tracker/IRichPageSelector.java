package com.cydevia.alm.tracker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Selector
 * of {@link com.cydevia.alm.tracker.model.IRichPage} object instances with methods to find rich page objects.
 * </p>
 * @see IRichPageManager#getRichPage()
 */
public interface IRichPageSelector<T> {

    /**
     * <p>
     * Selects rich page in project collection.
     * </p>
     * @param projectId ID of project the rich page belongs to.
     * @return selector instance.
     */
    @NotNull
    IRichPageSelector<T> project(@Nullable String projectId);

    /**
     * <p>
     * Sets revision the selected object has to be found in.
     * </p>
     * @param revision The selected object revision.
     * @return selector instance.
     */
    @NotNull
    IRichPageSelector<T> revision(@Nullable String revision);

    /**
     * <p>
     * Finds rich page by its path, e.g. {@code DocumentSpace/Document}.
     * </p>
     * @param path Path to rich page
     * @return the selected result.
     */
    @NotNull
    T path(@NotNull String path);

    /**
     * <p>
     * Finds rich page by space and name.
     * </p>
     * @param spaceName Space name to find rich page in
     * @param richPageName Rich page name, must not be {@code null}.
     * @see #path(String)
     * @return the selected result.
     */
    @NotNull
    T spaceAndName(@Nullable String spaceName, @NotNull String richPageName);

}
