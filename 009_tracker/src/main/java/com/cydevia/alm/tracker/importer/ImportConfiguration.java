package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Map;

/**
 * Holds import inputs; parameters are set after construction and a missing map answers null for
 * every id.
 */
public class ImportConfiguration implements IImportConfiguration {

	private final InputStream input;
	private IContextId contextId;
	private final IImportTemplate template;
	/**
	 * Null until setParams is called; getParameter guards against that, getParams does not.
	 */
	private Map<String, Object> params;

	public ImportConfiguration(InputStream input, IContextId contextId, IImportTemplate template) {
		this.input = input;
		this.contextId = contextId;
		this.template = template;
	}

	public InputStream getInput() {
		return input;
	}

	public IContextId getContextId() {
		return contextId;
	}

	/**
	 * Protected, so subclasses can move the import to another context after construction.
	 */
	protected void setContextId(IContextId contextId) {
		this.contextId = contextId;
	}

	public IImportTemplate getTemplate() {
		return template;
	}

	public Object getParameter(String id) {
		return params != null ? params.get(id) : null;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * Keeps the map itself, so later changes to it are seen here.
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
