/*
 * Counts the charts rendered during a PDF export and records which ones failed, numbering them
 * from 1 in reporting order. It then publishes a PdfExportStatus for the export id to the
 * ImportExportStatusKeeper.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.web.internal.shared.PdfExportStatus;
import com.cydevia.alm.ui.server.tracker.ImportExportStatusKeeper;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PdfExportChartReport {
    // LinkedHashSet is used here to keep order
    private final LinkedHashSet<Long> failers = new LinkedHashSet<Long>();
    private long numberOfChart = 0L;
    @NotNull
    private final String exportId;
    public static final String KEY_PDF_EXPORT_ID = "exportId";
    public static final String KEY_PDF_EXPORT_REPORT = "exportReport";

    public PdfExportChartReport(@NotNull String exportId) {
        this.exportId = exportId;
    }

    /**
     * Each call builds a fresh status with the current time and replaces what is stored for
     * exportId; finished marks it as done.
     */
    public void persist(boolean finished) {
        PdfExportStatus result = getResult();
        if (finished) {
            result.finish();
        }
        ImportExportStatusKeeper.getInstance().putExport(exportId, result);
    }

    public void reportOk() {
        numberOfChart++;
    }

    public void reportFailed() {
        numberOfChart++;
        // Stores the chart's ordinal, so ok, failed, failed gives failers {2, 3}.
        failers.add(numberOfChart);
    }

    @NotNull
    private PdfExportStatus getResult() {
        // Success means no failures. The status text is then empty; otherwise it is a localized
        // message with the failure count, 2 in the example above.
        boolean failed = !failers.isEmpty();
        String status = "";
        if (failed) {
            status = Localization.getString("dialog.exportToPDF.message.notAllChartsWereRendered", String.valueOf(failers.size()));
        }
        return new PdfExportStatus(this.exportId, !failed, status, System.currentTimeMillis());
    }

    /**
     * Implemented by code that accepts a report to fill; null is allowed.
     */
    public interface Provider {
        void setReport(@Nullable PdfExportChartReport report);
    }

}
