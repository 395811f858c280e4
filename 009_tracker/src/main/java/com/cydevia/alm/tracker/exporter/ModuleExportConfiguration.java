/*
 * Module export settings that pass the common values to the base class and keep the exported
 * module in their own field.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.IModule;

import java.util.List;
import java.util.Map;

public class ModuleExportConfiguration extends ExportConfiguration implements IModuleExportConfiguration {

	/**
	 * This field is separate from the base class field, so the inherited setModule does not change
	 * what getModule returns here.
	 */
	private IModule module;

	public ModuleExportConfiguration(IModule module, String charset, List<String> fields, IExportTemplate template, Map<String, Object> params) {
		super(charset, fields, template, params);
		this.module = module;
	}
	
	public IModule getModule() {
		return module;
	}
}
