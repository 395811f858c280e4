/*
 * Wraps an old-API ICategory as a Category that can also be updated. The base class holds the
 * wrapped object and the transaction. This class supplies the references, the fields, rendering,
 * the display label, and save and delete calls passed through to the old API. equals and hashCode
 * look only at the wrapped ICategory, so two proxies of the same object are equal even if they are
 * bound to different transactions.
 */
package com.cydevia.alm.server.api.model.category;

import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.category.Category;
import com.cydevia.alm.shared.api.model.category.CategoryReference;
import com.cydevia.alm.shared.api.model.category.CategoryRenderer;
import com.cydevia.alm.shared.api.model.category.UpdatableCategory;
import com.cydevia.alm.shared.api.model.category.UpdatableCategoryFields;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyCategory extends ProxyModelObject<Category, CategoryReference, ICategory> implements UpdatableCategory {

    @NotNull
    private final ProxyCategoryFields fields;

    public ProxyCategory(@NotNull ICategory category, @NotNull InternalReadOnlyTransaction transaction) {
        super(category, transaction);
        // Passing this lets the fields object reach the wrapped ICategory through getOldApi. The
        // base constructor has already stored the object by the time this line runs.
        this.fields = new ProxyCategoryFields(this, transaction);
    }

    @NotNull
    @Override
    protected Category createModelObject(@NotNull ICategory category) {
        // Another ICategory is wrapped with this proxy's transaction.
        return new ProxyCategory(category, transaction);
    }

    @NotNull
    @Override
    protected CategoryReference getReferenceImpl() {
        // The revision handler derives the requested and the actual revision from the wrapped
        // object and the UI context.
        final PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new CategoryReference(object.getProjectId(), object.getId(), revisionHandler.getRequestedRevision(), revisionHandler.getActualRevision());
    }

    @NotNull
    @Override
    public CategoryReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        // Both revisions are null, so this reference names the category itself regardless of
        // revision. The renderer's placeholder, the field comparison key and toString use it.
        return new CategoryReference(object.getProjectId(), object.getId(), null, null);
    }

    @NotNull
    @Override
    public UpdatableCategory getUpdatable(@NotNull WriteTransaction transaction) {
        this.transaction.checkNotFinished();
        return this;
    }

    @NotNull
    @Override
    public UpdatableCategoryFields fields() {
        return fields;
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        // Saving is passed straight to the wrapped old-API object.
        object.save();
    }

    @Override
    public void delete() {
        transaction.checkNotFinished();
        // The tracker service is looked up on each call. The category is deleted through the
        // tracker project that owns it.
        ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
        trackerService.getTrackerProject(getOldApi().getProject()).deleteCategory(object);
    }

    @Override
    public int hashCode() {
        // hashCode matches equals, since both rely only on the wrapped object.
        return object.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ProxyCategory)) {
            return false;
        }
        return object.equals(((ProxyCategory) obj).object);
    }

    @Override
    public String toString() {
        // The result is "Category: " followed by the current reference's path.
        return new StringBuilder().append("Category: ").append(getReferenceToCurrent().toPath()).toString();
    }

    @NotNull
    @Override
    public CategoryRenderer render() {
        transaction.checkNotFinished();
        return new CategoryRendererImpl(transaction.context(), this);
    }

    @NotNull
    @Override
    public String label() {
        transaction.checkNotFinished();
        // A name that is empty or contains only whitespace falls back to the id. A category with
        // id "bugs" and name "  " is therefore labelled "bugs".
        String name = fields().name().getIfCan();
        if (StringUtils.isEmptyTrimmed(name)) {
            return getReferenceToCurrent().id();
        }
        return name;
    }
}
