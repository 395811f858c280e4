/*
 * Placeholder provider that cannot build a variant model and returns the IDs of a fixed prefix of
 * a document's work items as the variant's specification, ignoring the variant itself.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DummyVariantManagementProvider extends AbstractVariantManagementProvider {

    @Override
    @Nullable
    public IVariantDescriptionModel getVariantDefinitionModel(@NotNull String projectId, @NotNull String variantId) {
        // Always throws, so callers never get a description model from this provider.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the IDs of the first work items of the document (about half of them, at most five).
     */
    @Override
    @NotNull
    public Collection<String> generateSpecificationsForVariant(@NotNull IModule sourceDocument, @NotNull IWorkItem variant) {
        List<IWorkItem> allWis = sourceDocument.getAllWorkItems();
        // Takes half the item count plus one, capped at five and at the count: 0 items give 0, 3
        // give 2, and 20 give 5.
        int targetSize = Math.min(Math.min(allWis.size() / 2 + 1, 5), allWis.size());
        List<String> result = new ArrayList<>(targetSize);
        for (int i=0; i <targetSize; i++) {
            result.add(allWis.get(i).getId());
        }
        return result;
    }

}
