/*
 * Combines the SharedItem contract with rendering and a model entity reference of type R.
 */
package com.cydevia.alm.shared.widget.item;

import com.cydevia.alm.shared.api.model.ModelEntityReference;

public interface SharedRenderableItemWithReference<R extends ModelEntityReference>
        extends SharedItem, SharedRenderableWithReference<R> {

}
