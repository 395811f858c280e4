/*
 * Holds one configured category (its id, name and repository ids) together with what the user
 * picked in it: either the whole category or a subset of its repositories. getSelectedRepos folds
 * the two forms into one list, so callers never check the whole-category flag themselves.
 * clearSelection resets both parts and is meant to run before a new selection is recorded.
 */
package com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class RtExecutionData implements IsSerializable, Serializable {

    private String categoryId;
    private String categoryName;
    /**
     * The caller's list is kept as given and is handed out unchanged by getRepositories and
     * getSelectedRepos.
     */
    private StrictList<String> repositories;

    /**
     * When true, getSelectedRepos ignores selectedRepos and returns every repository of the
     * category.
     */
    private boolean wholeCategorySelected;
    private StrictList<String> selectedRepos;

    public RtExecutionData(@NotNull String categoryId, @NotNull String categoryName, @NotNull StrictList<String> repositories) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.repositories = repositories;

        this.selectedRepos = new StrictListImpl<String>();
    }

    // around for serialization
    @SuppressWarnings("unused")
    private RtExecutionData() {
    }

    @NotNull
    public String getCategoryName() {
        return this.categoryName;
    }

    @NotNull
    public StrictList<String> getRepositories() {
        return this.repositories;
    }

    @NotNull
    public String getCategoryId() {
        return this.categoryId;
    }

    public void selectWholeCategory() {
        this.wholeCategorySelected = true;
    }

    public boolean isWholeCategorySelected() {
        return this.wholeCategorySelected;
    }

    /**
     * Ids that are not among this category's repositories are dropped silently. No check is made
     * for an id that was already added.
     */
    public void selectRepo(@NotNull String repoId) {
        if (this.repositories.contains(repoId)) {
            this.selectedRepos.add(repoId);
        }
    }

    @NotNull
    public StrictList<String> getSelectedRepos() {
        // For example, with repositories [a, b, c], selectRepo("a") and selectWholeCategory() give
        // [a, b, c], the same list instance that getRepositories returns.
        if (this.wholeCategorySelected) {
            return this.repositories;
        }
        return this.selectedRepos;
    }

    /**
     * Both the flag and the explicit picks must be reset; otherwise a later selection would merge
     * with the previous one.
     */
    public void clearSelection() {
        this.wholeCategorySelected = false;
        this.selectedRepos.clear();
    }
}
