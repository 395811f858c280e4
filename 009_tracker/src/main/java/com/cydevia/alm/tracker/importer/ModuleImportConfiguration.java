package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.model.IModule;

import java.io.InputStream;

/**
 * Import into one module; the context is the module's project.
 */
public class ModuleImportConfiguration extends ImportConfiguration implements IModuleImportConfiguration {

	private final IModule module;

	public ModuleImportConfiguration(InputStream input, IModule module, IImportTemplate template) {
		// The module must not be null: its context id is read before the field is set.
		super(input, module.getContextId(), template);
		this.module = module;
	}

	public IModule getModule() {
		return module;
	}
}
