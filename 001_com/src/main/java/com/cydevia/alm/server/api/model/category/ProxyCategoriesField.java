/*
 * Exposes a multi-valued category field of an old-API object as an iterable of new-API Category
 * objects. The raw values are read from the object by the field id. Each ICategory is converted
 * through the transaction's object mapping. When two versions of the field are compared, values
 * are matched by their current reference, so revision differences are ignored.
 */
package com.cydevia.alm.server.api.model.category;

import com.cydevia.alm.server.api.model.fields.IterableFieldDifferences;
import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.category.CategoriesField;
import com.cydevia.alm.shared.api.model.category.Category;
import com.cydevia.alm.shared.api.model.internal.RendererOfIterableImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyCategoriesField extends ProxyIterableField<IHasValues, Category> implements CategoriesField {

    /**
     * The compare key is the reference to the current category, which carries no revision. Two
     * entries for the same category at different revisions therefore count as the same value. The
     * delegate keeps no state, so one static instance is shared.
     */
    public static final IterableFieldDifferences.Delegate<Category> compareDelegate = new IterableFieldDifferences.Delegate<Category>() {
        @NotNull
        @Override
        public Object getCompareKey(@NotNull Category category) {
            return category.getReferenceToCurrent();
        }
    };

    public ProxyCategoriesField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        // The renderer draws each category of this field's iterable.
        return new RendererOfIterableImpl<>(getUiContext(), this);
    }

    @NotNull
    @Override
    protected IterableWithSize<Category> getIterable() {
        // The stored value is cast to Iterable<ICategory> without a check. A value of another type
        // fails with ClassCastException when it is used.
        @NotNull StrictList<ICategory> categories = new StrictListImpl<>((Iterable<ICategory>) object.getValue(id));
        return new LazyWrappingIterable<ICategory, Category>(categories) {
            @NotNull
            @Override
            protected Category wrap(@NotNull ICategory element) {
                // The transaction maps the old-API category to its model object, and the result is
                // cast to Category.
                return (Category) transaction.objects().getForOldApiObject(element);
            }
        };
    }

    @NotNull
    @Override
    protected IterableFieldDifferences.Delegate<Category> createCompareDelegate() {
        // The shared static delegate is returned instead of creating a new one per field.
        return compareDelegate;
    }
}
