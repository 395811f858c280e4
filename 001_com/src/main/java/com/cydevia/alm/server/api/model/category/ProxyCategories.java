/*
 * Entry point for categories within a transaction. getBy resolves references to existing
 * categories through the category's tracker project. create returns a selector that asks the
 * tracker project to create a category with the given id. Both wrap the old-API category in a
 * ProxyCategory. prototype and getOldApiPrototype tell the shared base class which object type
 * this collection serves.
 */
package com.cydevia.alm.server.api.model.category;

import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.category.Categories;
import com.cydevia.alm.shared.api.model.category.Category;
import com.cydevia.alm.shared.api.model.category.CategoryReference;
import com.cydevia.alm.shared.api.model.category.CategorySelector;
import com.cydevia.alm.shared.api.model.category.UpdatableCategory;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

public class ProxyCategories extends ProxyModelObjectsBase<Category, CategoryReference> implements Categories {

    @NotNull
    private final InternalReadOnlyTransaction transaction;

    /**
     * The tracker service is looked up from the platform when each instance is constructed.
     */
    @NotNull
    private ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    public ProxyCategories(@NotNull InternalReadOnlyTransaction transaction) {
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public PrototypeEnum prototype() {
        return PrototypeEnum.Category;
    }

    @NotNull
    @Override
    public String getOldApiPrototype() {
        // This is the prototype name used by the old API.
        return "Category";
    }

    @NotNull
    @Override
    public CategorySelector<Category> getBy() {
        return new CategorySelectorImpl<Category>() {

            @NotNull
            @Override
            public Category reference(@NotNull CategoryReference reference) {
                // The lookup uses only the project id and the category id; the reference's
                // revision fields are not passed here.
                ICategory category = trackerService.getTrackerProject(reference.projectId()).getCategory(reference.id());
                return new ProxyCategory(category, transaction);
            }
        };
    }

    @NotNull
    @Override
    public CategorySelector<UpdatableCategory> create(@NotNull final WriteTransaction transaction) {
        return new CategorySelectorImpl<UpdatableCategory>() {

            @NotNull
            @Override
            public UpdatableCategory reference(@NotNull CategoryReference reference) {
                ICategory category = trackerService.getTrackerProject(reference.projectId()).createCategory(reference.id());
                // The result is typed as UpdatableCategory, which ProxyCategory implements, so
                // callers can edit it.
                return new ProxyCategory(category, (InternalReadOnlyTransaction) transaction);
            }
        };
    }
}
