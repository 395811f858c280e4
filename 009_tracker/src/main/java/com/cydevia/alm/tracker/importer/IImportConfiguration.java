package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Map;

/**
 * Import inputs: the data to read, the context (project or global) it goes to, the optional
 * template and the importer's parameters.
 */
public interface IImportConfiguration {

	InputStream getInput();

	IContextId getContextId();

	/**
	 * Null when the importer runs without a template.
	 */
	IImportTemplate getTemplate();

	/**
	 * Null when the parameter was not given.
	 */
	Object getParameter(String id);

	/**
	 * May be null in ImportConfiguration when no parameters were set; getParameter does the
	 * null-safe lookup.
	 */
	Map<String, Object> getParams();
}
