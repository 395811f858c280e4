/*
 * Implements PdfExportConfig by forwarding XML access, deletion, and the existence and read-only
 * checks to a protected ExportConfiguration that subclasses must assign. Reloading after a persist
 * reruns initialize with the given transaction. That method is marked GwtIncompatible, so it stays
 * out of client compilation.
 */
package com.cydevia.alm.shared.rt.export;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractPdfExportConfig implements PdfExportConfig {
    /**
     * Stays null until a subclass assigns it; each of the five delegating methods below
     * dereferences it.
     */
    protected ExportConfiguration exportConfiguration;

    @Override
    @NotNull
    public String getXML() {
        return exportConfiguration.getXML();
    }

    @Override
    public void setXML(@Nullable String xml) {
        exportConfiguration.setXML(xml);
    }

    @Override
    public void delete() {
        exportConfiguration.delete();
    }

    @Override
    public boolean exist() {
        return exportConfiguration.exist();
    }

    @Override
    public boolean isReadOnly() {
        return exportConfiguration.isReadOnly();
    }
    
    @Override
    @GwtIncompatible
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        initialize(transaction);
    }
}
