package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.model.IModule;

/**
 * Import into a single module, returned by getModule.
 */
public interface IModuleImportConfiguration extends IImportConfiguration {
	/**
	 * The import type of the importers that accept this configuration.
	 */
	String IMPORT_TYPE = "module";

	IModule getModule();
}
