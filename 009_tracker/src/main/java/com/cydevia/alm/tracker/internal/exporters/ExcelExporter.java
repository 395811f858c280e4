/*
 * Excel export that checks an additional tracker policy permission and then hands the work to
 * AbstractPersistenceEngineExporter under the type excel. A bundled .xls template serves as the
 * default initial content.
 */
package com.cydevia.alm.tracker.internal.exporters;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.persistence.IPersistenceEngine;

import java.io.InputStream;
import java.io.OutputStream;

public class ExcelExporter extends AbstractPersistenceEngineExporter {

    /**
     * Looked up once, when the class is initialized.
     */
    private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static final String TEMPLATE = "ExcelTemplate.xls";

    public ExcelExporter(IExportHelper exportHelper, IPersistenceEngine writer) {
        super(exportHelper, writer, "excel"); //$NON-NLS-1$
    }

    @Override
    public void export(IExportConfiguration config, OutputStream os) throws Exception {
        // Checked before super.export runs; a refusal throws a RuntimeException instead.
        if (!trackerService.getTrackerPolicy().canUseWordExcelExport()) {
            throw new RuntimeException("You need Enterpise License to use this feature.");
        }
        super.export(config, os);
    }

    @Override
    protected InputStream getDefaultInitialContent() {
        // Resolved relative to this class's package; returns null if the resource is missing.
        return getClass().getResourceAsStream(TEMPLATE);
    }
}
