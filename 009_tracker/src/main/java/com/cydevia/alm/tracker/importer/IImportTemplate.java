package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;

/**
 * Import template (configuration file) stored in the repository within a context.
 */
public interface IImportTemplate {

	String getName();

	/**
	 * Shown to users, while getName is the key the IImportManager template lookups use.
	 */
	String getLabel();

	InputStream getContent();

	IContextId getContextId();
}
