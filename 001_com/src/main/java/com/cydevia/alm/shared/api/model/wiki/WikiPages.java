/*
 * Entry point for finding, creating and checking wiki pages, with lookups either within one
 * selected space or across all spaces.
 */
package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.CanCreateModelObject;
import com.cydevia.alm.shared.api.model.HasExistenceCheck;
import com.cydevia.alm.shared.api.model.ModelObjectsBase;
import com.cydevia.alm.shared.api.model.space.SpaceSelector;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * Creation resolves through a selector to an UpdatableWikiPage, while the existence check resolves
 * through the same selector type to a Boolean.
 */
public interface WikiPages
        extends
        ModelObjectsBase<WikiPage, WikiPageReference>,
        CanCreateModelObject<WikiPageSelector<UpdatableWikiPage>>,
        HasExistenceCheck<WikiPageSelector<Boolean>> {

    /** Among wiki pages of the selected space */
    @NotNull
    public SpaceSelector<IterableWithSize<WikiPage>> getWikiPages();

    /** Among all wiki pages from all spaces */
    @Override
    @NotNull
    public WikiPageSelector<WikiPage> getBy();

}
