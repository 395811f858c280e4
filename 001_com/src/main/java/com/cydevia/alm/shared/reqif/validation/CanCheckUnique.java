/*
 * Contract for items that can be grouped by the document they point to. Each item exposes its
 * configuration and holds the collection of items found to share its document, which a checker
 * reads and replaces.
 */
package com.cydevia.alm.shared.reqif.validation;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CanCheckUnique {

    void setSharesDocumentWith(@NotNull ReadOnlyStrictCollection<CanCheckUnique> sharesWith);

    @NotNull
    ReadOnlyStrictCollection<CanCheckUnique> getSharesDocumentWith();

    @Nullable
    SpecificationConfigurationData getConfiguration();

}
