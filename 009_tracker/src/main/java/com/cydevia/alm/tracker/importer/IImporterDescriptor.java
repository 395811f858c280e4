package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.exporter.IParameterDescriptor;

import java.util.List;
import java.util.Set;

/**
 * Describes one importer: its id and label, the import types it accepts, whether it takes
 * templates, and its parameters.
 */
public interface IImporterDescriptor {
	/**
	 * The key by which IImportManager.getImporterDescriptor finds this importer.
	 */
	String getId();

	String getLabel();

	Set<String> getImportTypes();

	/**
	 * True when IImportManager's template methods apply to this importer.
	 */
	boolean isTemplateImporter();

	List<IParameterDescriptor> getParameterDescriptors();
}
