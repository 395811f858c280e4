package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * Keeps the registered importers, runs imports as jobs and stores import templates globally or
 * per project.
 */
public interface IImportManager {

	Collection<IImporterDescriptor> getImporterDescriptors();

	/**
	 * Selects importers by import type, for example IModuleImportConfiguration.IMPORT_TYPE.
	 */
	List<IImporterDescriptor> getImporterDescriptors(String importType);

	IImporterDescriptor getImporterDescriptor(String id);

	/**
	 * The import runs as a job; the returned info follows its progress and result.
	 */
	IImportInfo startImport(IImporterDescriptor descriptor, IImportConfiguration config);

	void removeImportInfo(IImportInfo importInfo);

	List<IImportInfo> getImports(IUser user);

	IImportInfo getImport(String importId);

	Collection<IImportTemplate> getTemplates(IImporterDescriptor descriptor);

	/**
	 * The overloads with a context id address templates stored in that context.
	 */
	Collection<IImportTemplate> getTemplates(IImporterDescriptor descriptor, IContextId contextId);

	IImportTemplate getTemplate(IImporterDescriptor descriptor, String templateName);

	IImportTemplate getTemplate(IImporterDescriptor descriptor, String templateName, IContextId contextId);

	IImportTemplate createTemplate(IImporterDescriptor descriptor, String name, InputStream content);

	/**
	 * overwrite decides what happens when the name is already taken in that context.
	 */
	IImportTemplate setTemplateContent(IImporterDescriptor descriptor, String name, IContextId contextId, InputStream content, boolean overwrite);

	void deleteTemplate(IImporterDescriptor descriptor, String templateName);

	void deleteTemplate(IImporterDescriptor descriptor, String templateName, IContextId contextId);
}
