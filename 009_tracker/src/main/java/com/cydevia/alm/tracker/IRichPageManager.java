package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.model.IRichPage;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manager of rich pages container. Allows to get rich pages or their collections.
 */
public interface IRichPageManager {

    /**
     * <p>
     * Selector (builder) of {@link IRichPage} instance for creation.
     * </p>
     */
    @NotNull
    IRichPageSelector<IRichPage> createRichPage();

    /**
     * <p>
     * Selector (builder) of {@link IRichPage} finder object.
     * </p>
     * <p>
     * Rich pages can be found by {@link IRichPageSelector#spaceAndName(String, String)} or {@link IRichPageSelector#path(String)}.
     * </p>
     * @return find rich page selector.
     */
    @NotNull
    IRichPageSelector<IRichPage> getRichPage();

    /**
     * <p>
     * Selector to check {@link IRichPage} instances existence.
     * </p>
     */
    @NotNull
    IRichPageSelector<Boolean> exists();

    /**
     * <p>
     * Gets the space names of the given project.
     * </p>
     * @return collection of space names
     */
    @NotNull
    Collection<String> getSpaces(@Nullable String projectId);

    /**
     * <p>
     * Gets selector of all rich pages in space.
     * </p>
     * @return rich pages selector.
     */
    @NotNull
    ISpaceSelector<Collection<IRichPage>> getRichPages();

}
