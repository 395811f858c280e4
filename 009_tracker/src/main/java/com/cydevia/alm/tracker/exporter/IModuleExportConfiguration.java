/*
 * Configuration for exporting one module, which narrows getModule to that module.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.tracker.model.IModule;

public interface IModuleExportConfiguration extends IExportConfiguration {
	String EXPORT_TYPE = "module";
	
	@Override
	IModule getModule();
}
