package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;

/**
 * Older single-call importer; ImporterContribution wraps it into a command that runs it in one
 * transaction.
 */
public interface IImporter {

	/**
	 * One call does the whole import; no result object is returned.
	 */
	void doImport(IImportConfiguration config, ILogger log) throws Exception;

}
