/*
 * Loads and saves a document's PDF export configuration through the transaction's documents API,
 * keyed by the document reference. initialize fills the inherited exportConfiguration field, and
 * persist writes that field back. Both are marked GwtIncompatible, so they are left out of GWT
 * client compilation.
 */
package com.cydevia.alm.shared.dle.export;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.rt.export.AbstractPdfExportConfig;

import org.jetbrains.annotations.NotNull;

public class DlePdfExportConfig extends AbstractPdfExportConfig {

    private DocumentReference reference;

    /**
     * Leaves reference null; only the public constructor sets it.
     */
    private DlePdfExportConfig() {

    }

    public DlePdfExportConfig(@NotNull DocumentReference reference) {
        this.reference = reference;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        this.exportConfiguration = transaction.documents().getExportConfiguration(reference);
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        transaction.documents().saveExportConfiguration(exportConfiguration, reference);
    }

}
