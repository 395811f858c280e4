/*
 * Per-import settings: project, progress monitor, logger, image handler, row limit and preview
 * flag. The private constructor means contexts come only from ExcelImportContextBuilder.
 * createContext refuses to build without a project, so getProject always has a value to return.
 * The monitor and logger fall back to no-op instances, created on the first get and then reused.
 */
package com.cydevia.alm.tracker.importer.excel;

import com.cydevia.alm.tracker.internal.importers.excel.NullLogger;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.NullProgressMonitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExcelImportContext {
    private @Nullable ITrackerProject project;
    private @Nullable IProgressMonitor progressMonitor;
    private @Nullable ILogger logger;
    private @Nullable IExcelImportService.IImageHandler imageHandler;

    /**
     * Copied from the builder, where it is -1 if setLimit is never called.
     */
    private int limit;

    /**
     * Public and non-final, so unlike the other fields it can be reassigned after construction,
     * and isPreview reports the current value.
     */
    public boolean preview;

    public static class ExcelImportContextBuilder {
        private @Nullable ITrackerProject project;
        private @Nullable IProgressMonitor progressMonitor;
        private @Nullable ILogger logger;
        private @Nullable IExcelImportService.IImageHandler imageHandler;

        private int limit = -1;

        private boolean preview;

        public @NotNull ExcelImportContextBuilder setProject(@NotNull ITrackerProject project) {
            this.project = project;
            return this;
        }

        public @NotNull ExcelImportContextBuilder setProgressMonitor(@Nullable IProgressMonitor progressMonitor) {
            this.progressMonitor = progressMonitor;
            return this;
        }

        public @NotNull ExcelImportContextBuilder setLogger(@Nullable ILogger logger) {
            this.logger = logger;
            return this;
        }

        public @NotNull ExcelImportContextBuilder setImageHandler(@Nullable IExcelImportService.IImageHandler imageHandler) {
            this.imageHandler = imageHandler;
            return this;
        }

        public @NotNull ExcelImportContextBuilder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * Copies the builder's current values into a new context, so later builder calls do not
         * affect contexts already built. Throws IllegalStateException if no project was set,
         * including when setProject received null.
         */
        public @NotNull ExcelImportContext createContext() {
            if (project == null) {
                throw new IllegalStateException("project is not set");
            }
            final ExcelImportContext c = new ExcelImportContext();
            c.project = this.project;
            c.imageHandler = this.imageHandler;
            c.limit = this.limit;
            c.logger = this.logger;
            c.progressMonitor = this.progressMonitor;
            c.preview = preview;
            return c;
        }

        public @NotNull ExcelImportContextBuilder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }
    }

    private ExcelImportContext() {
    }

    public int getLimit() {
        return limit;
    }

    public @NotNull ITrackerProject getProject() {
        return ObjectUtils.notNull(project);
    }

    public @Nullable IExcelImportService.IImageHandler getImageHandler() {
        return imageHandler;
    }

    public @NotNull IProgressMonitor getProgressMonitor() {
        // On the first call, installs a NullProgressMonitor if none was given and keeps it, so
        // repeated calls return the same instance.
        if (progressMonitor == null) progressMonitor = new NullProgressMonitor();
        return ObjectUtils.notNull(progressMonitor);
    }

    public @NotNull ILogger getLogger() {
        // Uses the same fallback as the progress monitor, here with a NullLogger.
        if (logger == null) logger = new NullLogger();
        return ObjectUtils.notNull(logger);
    }

    public boolean isPreview() {
        return preview;
    }
}
