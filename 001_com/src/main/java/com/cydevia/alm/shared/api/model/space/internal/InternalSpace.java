/*
 * Extends Space with a list of its pages and documents that is built in full before it is
 * returned, and with a conversion into a shared model item keyed by SpaceReference.
 */
package com.cydevia.alm.shared.api.model.space.internal;

import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.portal.internal.shared.navigation.PageDocumentInfo;

import org.jetbrains.annotations.NotNull;

public interface InternalSpace extends Space {

    /**
     * @return materialized list of {@link PageDocumentInfo} for this space
     */
    @NotNull
    ImmutableStrictList<PageDocumentInfo> getPagesAndDocuments();

    @NotNull
    SharedModelEntityItem<SpaceReference> asSharedItem();

}
