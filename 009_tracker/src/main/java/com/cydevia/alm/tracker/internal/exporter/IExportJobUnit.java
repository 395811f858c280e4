/*
 * A background job that runs one export. The setters hand it the author, the exporter descriptor,
 * the command factory and the export configuration, each of which must be non-null. The getters
 * are nullable, so callers must handle values that have not yet been set or produced, such as the
 * output stream and the export result.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IExportJobUnit extends IJobUnit {
    @Nullable
    String getExportCharset();

    void setAuthor(@NotNull IUser author);

    @Nullable
    IUser getAuthor();

    void setExporterDescriptor(@NotNull IExporterDescriptor exporterDescriptor);

    @Nullable
    IExporterDescriptor getExporterDescriptor();

    void setExportCommandFactory(@NotNull IExportCommandFactory factory);

    void setExportConfiguration(@NotNull IExportConfiguration config);

    @Nullable
    InputStream getResult();

    @Nullable
    IExportCommand.IExportResult getExportResult();
}
