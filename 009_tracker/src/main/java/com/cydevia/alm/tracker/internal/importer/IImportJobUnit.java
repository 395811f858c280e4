/*
 * Job unit contract for imports: callers set the author, importer descriptor, command factory and
 * configuration before the job runs, and afterwards read the author and the import result back.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.platform.jobs.IJobUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IImportJobUnit extends IJobUnit {

	void setAuthor(@NotNull IUser user);

	/**
	 * Null until setAuthor has been called.
	 */
	@Nullable
	IUser getAuthor();

	void setImporterDescriptor(@NotNull IImporterDescriptor descriptor);

	void setImportCommandFactory(@NotNull IImportCommandFactory commandFactory);

	void setImportConfiguration(@NotNull IImportConfiguration configuration);

	/**
	 * May be null while the import has not produced a result.
	 */
	@Nullable
	IImportCommand.IImportResult getImportResult();

}
