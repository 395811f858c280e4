/*
 * Internal view of the rich page collection that narrows lookups to internal pages and reads or
 * saves export configuration for a page reference.
 */
package com.cydevia.alm.shared.api.model.rp.internal;

import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.model.rp.RichPages;

import org.jetbrains.annotations.NotNull;

public interface InternalRichPages extends RichPages {
    /**
     * The override narrows the selector so that lookups yield InternalRichPage instances instead
     * of the public page type.
     */
    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    RichPageSelector<InternalRichPage> getBy();

    @NotNull
    ExportConfiguration getExportConfiguration(@NotNull ModelObjectReference richPageReference);

    boolean saveExportConfiguration(@NotNull ExportConfiguration exportConfiguration, @NotNull ModelObjectReference richPageReference);

}
