/*
 * Selects categories by path, by ids or from an old-API object. Each route ends in ids, which
 * combines the ids with the revision set on the selector into a CategoryReference and passes it to
 * the subclass's reference method. The finished flag makes a selector single-use.
 */
package com.cydevia.alm.server.api.model.category;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.category.CategoryReference;
import com.cydevia.alm.shared.api.model.category.CategorySelector;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public abstract class CategorySelectorImpl<T> extends ModelObjectSelectorImpl<T, CategorySelector<T>, CategoryReference> implements CategorySelector<T> {
    @NotNull
    @Override
    public T path(@NotNull String path) {
        // The path is parsed only for its project id and id. The reference built by ids carries
        // the selector's revision, not any revision parsed from the path.
        CategoryReference reference = CategoryReference.fromPath(path);
        return ids(ObjectUtils.notNull(reference.projectId()), reference.id());
    }

    @NotNull
    @Override
    public T ids(@NotNull String projectId, @NotNull String id) {
        // checkFinished runs before the argument checks. finished is set only after both checks
        // pass, so a call rejected for a null argument leaves the selector usable.
        checkFinished();
        if (id == null) {
            throw new IllegalArgumentException("'id' is null");
        }
        if (projectId == null) {
            throw new IllegalArgumentException("'projectId' is null");
        }
        finished = true;
        return reference(new CategoryReference(projectId, id, revision, null));
    }

    @GwtIncompatible
    @Override
    @NotNull
    public T oldApiObject(@NotNull IPObject object) {
        ICategory category = (ICategory) object;
        // The revision is set before ids runs, so the resulting reference points at the same
        // revision as the old-API object.
        return revision(category.getRevision()).ids(category.getProjectId(), category.getId());
    }
}
