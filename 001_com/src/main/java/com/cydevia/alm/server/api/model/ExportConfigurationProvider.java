/*
 * Reads and writes the export settings kept beside a persistent object in the repository. The
 * settings file sits next to the object's own stored file. A read returns that file's XML if it
 * exists, and otherwise the context's default export configuration serialized to XML. Either way,
 * the result is marked read-only when the current user cannot modify the object. A save either
 * deletes the file or replaces its content with the configuration's XML.
 */
package com.cydevia.alm.server.api.model;

import com.cydevia.alm.shared.api.model.internal.ExportConfiguration;
import com.cydevia.alm.shared.api.model.internal.ExportConfigurationImpl;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

public class ExportConfigurationProvider {
	@NotNull
	private final IPObject instance;

	public ExportConfigurationProvider(@NotNull IPObject instance) {
		this.instance = instance;
	}

	@NotNull
	public ExportConfiguration getExportConfiguration() {
		final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
		// The location depends on the instance's stored location, so it is computed again on each
		// call rather than cached.
		final ILocation location = getTargetLocation();
		final IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(location);
		final boolean hasSpecificConfiguration = connection.exists(location);
		if (hasSpecificConfiguration) {
			final InputStream configuration = connection.getContent(location);
			final String xml;
			try {
				// The stream is read fully and closed before decoding; I/O failures come back
				// unchecked as RuntimeException.
				xml = new String(StreamUtils.suckStreamThenClose(configuration), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// The second argument records whether the object-specific file was used, and the third
			// makes the configuration read-only for users without modify rights.
			return new ExportConfigurationImpl(xml, true, !canModify());
		}
		return new ExportConfigurationImpl(getDefaultExportConfiguration(), false, !canModify());
	}

	@NotNull
	private ILocation getTargetLocation() {
		// Throws for an object with no location value, as it can then have no export file beside
		// it.
		final ILocation instanceLoc = (ILocation) instance.getValue("location");
		if (instanceLoc == null) {
			throw new IllegalStateException("instance does not have location");
		}
		// Drops any revision, then moves from the object's own file to its folder. For example, a
		// location ending in folder/item.xml at some revision becomes folder/export.xml with no
		// revision.
		return instanceLoc.removeRevision().getParentLocation().append("export.xml");
	}

	public boolean saveExportConfiguration(@NotNull ExportConfiguration configuration) {
		final IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
		final ILocation location = getTargetLocation();
		final IRepositoryConnection connection = repositoryService.getConnection(location);
		// A configuration marked deleted removes the stored file, so later reads fall back to the
		// default configuration.
		if (configuration.isDeleted()) {
			connection.delete(location);
		} else {
			try {
				// The XML is encoded as UTF-8, which matches the charset used when reading it
				// back.
				connection.setContent(location, new ByteArrayInputStream(configuration.getXML().getBytes("UTF-8")));
			} catch (RepositoryException e) {
				throw new RuntimeException(e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		// Always true when it returns; any failure is raised as an exception instead of being
		// reported through the result.
		return true;
	}

	private boolean canModify() {
		return instance.can().modify();
	}

	@NotNull
	private String getDefaultExportConfiguration() {
		IRepositoryConfigService repositoryConfigurationService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
		// The default comes from the repository's read configuration named "pdfexport.config" for
		// the object's context and is expected to be a DOM Document.
		Document cfgDoc = (Document) repositoryConfigurationService.getReadConfiguration("pdfexport.config", instance.getContextId()).getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			DOMHelper.writeDocument(cfgDoc, out, true);
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		} catch (TransformerException e1) {
			throw new RuntimeException(e1);
		}
		try {
			final String xml = out.toString("UTF-8");
			return xml;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
