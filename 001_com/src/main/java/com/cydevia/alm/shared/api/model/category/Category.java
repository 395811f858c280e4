package com.cydevia.alm.shared.api.model.category;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.ICategory;

import org.jetbrains.annotations.NotNull;

/**
 * @modelrelated Category
 */
public interface Category extends ModelObjectBase<Category, CategoryReference> {

    /**
     * Returns updatable adaptation of this object attached to origin from which
     * this object was obtained. This object can me null, or wrap another origin, or
     * even unsaved. The only guarantee is the returned object is valid (and
     * properly updatable) within the passed transaction. If this adaptation is
     * valid (and updatable) within the same transaction, its
     * {@link #getUpdatable(WriteTransaction)} method should return identical
     * instance.
     *
     * @usertask Very special use of this method is a reason to believe that you are
     *           doing something wrong. Avoid overriding this method in custom API
     *           implementations.
     *
     * @param transaction
     *            valid {@link WriteTransaction} where returned adaptation should
     *            be valid too
     * @return Updatable adaptation of this object attached to origin from which
     *         it was obtained and corresponding to this adaptation. Should be a
     *         valid Updatable within the passed transaction.
     */
    @Override
    @NotNull
    UpdatableCategory getUpdatable(@NotNull WriteTransaction transaction);

    /**
     *
     *
     * @modelrelated / id
     * @return field accessor
     */
    @Override
    @NotNull
    CategoryFields fields();
   
    /**
     * Narrows the renderer type so category callers get a CategoryRenderer without a cast.
     */
    @Override
    @NotNull
    CategoryRenderer render();

    /**
     * Low level direct way to access internal API for fallback to unsupported operations.
     * It is highly discouraged to use internals directly unless there is no more suitable
     * way (usually API should be extended or improved to avoid usage of internals anywhere).
     * For performance reasons direct calls and access to internal API are better than
     * to use some generic but slow dynamic adapter.
     *
     * @return 'old' {@link ICategory} object
     */
    @Override
    @NotNull
    @GwtIncompatible
    ICategory getOldApi();

}
