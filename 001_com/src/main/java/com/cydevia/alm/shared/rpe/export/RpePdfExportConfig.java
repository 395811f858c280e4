/*
 * Holds the PDF export settings of one rich page, identified by a model reference. initialize
 * loads the stored configuration into the inherited exportConfiguration field through the read
 * transaction's rich-page API. persist writes that field back for the same reference, so it saves
 * whatever initialize loaded plus any later changes.
 */
package com.cydevia.alm.shared.rpe.export;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.rt.export.AbstractPdfExportConfig;

import org.jetbrains.annotations.NotNull;

public class RpePdfExportConfig extends AbstractPdfExportConfig {

    private ModelObjectReference reference;

    @SuppressWarnings("unused")
    private RpePdfExportConfig() {
    }

    public RpePdfExportConfig(@NotNull ModelObjectReference reference) {
        this.reference = reference;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction tx) {
        exportConfiguration = tx.richPages().getExportConfiguration(reference);
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction tx) {
        tx.richPages().saveExportConfiguration(exportConfiguration, reference);
    }

}
