/*
 * Exports through Apache FOP: the transform's output is XSL-FO that FOP renders to the configured
 * MIME type. Each result gets a fresh FOP factory with the optional user configuration, a base URL
 * taken from the template, and a resolver. That resolver serves the font files named in the
 * configuration straight from disk and passes every other reference on to the exporter's shared
 * resolver.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IXmlGenerator;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.fop.UserConfig;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

public class FopExporter extends AbstractXmlExporter implements IExporter {
	private static final Logger log = Logger.getLogger(FopExporter.class);

	/**
	 * Output format handed to FOP, for example "application/pdf".
	 */
	private String mimeType;

	public FopExporter(IRepositoryService repoService, ITrackerService trackerService,
			IXmlGenerator xmlGenerator, String mimeType) {
		super(repoService, trackerService, xmlGenerator);
		this.mimeType = mimeType;
	}

	@Override
	protected Result createResult(OutputStream out, URI templateURI) {
		OutputStream bufOut = out;
		try {
			FopFactory fopFactory = FopFactory.newInstance();
			Configuration userConfig = UserConfig.getUserConfig();
			if (userConfig != null) {
				fopFactory.setUserConfig(userConfig);
			}

			FOUserAgent userAgent = fopFactory.newFOUserAgent();
			if (templateURI != null) {
				// Relative references in the FO output resolve against the template's location; an
				// empty template leaves FOP's default base.
				userAgent.setBaseURL(templateURI.toASCIIString());
			}
			userAgent.setURIResolver(new FopURIResolver(getUriResolver(), userConfig));
			Fop fop = fopFactory.newFop(mimeType, userAgent, bufOut);
			// The transformer writes SAX events into FOP's handler, which renders them to the
			// stream as they arrive.
			SAXResult result = new SAXResult(fop.getDefaultHandler());
			return result;
		} catch (Exception e) {
			// Any setup failure, including a bad user configuration, reaches export as an
			// unchecked exception.
			throw new RuntimeException("FOP transformation failed: " + e.toString(), e);
		}
	}

	private static class FopURIResolver implements javax.xml.transform.URIResolver {
		private javax.xml.transform.URIResolver delegate;
		private Configuration userConfig;
		/**
		 * Filled on the first canAccess call and kept for this resolver's lifetime; createResult
		 * makes a new resolver, so each export reads the configuration again.
		 */
		private Set<File> accessibleFiles;

		public FopURIResolver(javax.xml.transform.URIResolver delegate, Configuration fopUserConfig) {
			this.delegate = delegate;
			this.userConfig = fopUserConfig;
		}

		/**
		 * A reference that is not an existing file, or a file outside the allowed set, falls
		 * through to the delegate; only IO or configuration errors abort.
		 */
		@Override
		public Source resolve(String href, String base) throws TransformerException {
			try {
				File file = resolveFileReference(href, base);
				if (file != null && canAccess(file)) {
					// only font files listed in the FOP user config are loaded directly
					return new StreamSource(file);
				}
			} catch (IOException e) {
				throw new TransformerException(e);
			} catch (ConfigurationException e) {
				throw new TransformerException(e);
			}

			// not an accessible file, pass to delegate
			return delegate.resolve(href, base);
		}

		private boolean canAccess(File file) throws IOException, ConfigurationException {
			if (accessibleFiles == null) {
				accessibleFiles = new HashSet<File>();
				if (userConfig != null) {
					// Only fonts under renderers with mime "application/pdf" are allowed; their
					// embed-url and metrics-url entries are resolved against font-base.
					String fontBase = userConfig.getChild("font-base").getValue();
					for (Configuration renderer : userConfig.getChild("renderers").getChildren("renderer")) {
						if ("application/pdf".equals(renderer.getAttribute("mime"))) {
							for (Configuration font : renderer.getChild("fonts").getChildren("font")) {
								String embedURL = font.getAttribute("embed-url");
								addFile(embedURL, fontBase, accessibleFiles);
								String metricsURL = font.getAttribute("metrics-url");
								addFile(metricsURL, fontBase, accessibleFiles);
							}
						}
					}
				}
			}
			// need to get a canonical file, otherwise we face different
			// normalized paths such as "C:\windows" and "c:\windows"
			file = file.getAbsoluteFile().getCanonicalFile();
			return accessibleFiles.contains(file);
		}

		private void addFile(String href, String base, Set<File> files) {
			// Empty or missing URLs are skipped, and a malformed URL is logged at debug level and
			// dropped rather than failing the export.
			if (!ObjectUtils.emptyString(href)) {
				try {
					File refFile = resolveFileReference(href, base);
					if (refFile != null) {
						files.add(refFile);
					}
				} catch (MalformedURLException e) {
					log.debug(e);
				}
			}
		}

		/**
		 * Tries href as a plain path, then as a file: URI, then against a file: base URI, then as
		 * a path under base. For example, href "fonts/a.ttf" with base "file:/opt/fop/" gives
		 * /opt/fop/fonts/a.ttf. Returns null unless the final candidate is an existing regular
		 * file.
		 */
		private File resolveFileReference(String href, String base) throws MalformedURLException {
			File file;
			file = new File(href);
			if (!file.isFile()) {
				URI uri = tryParseURI(href);
				if (uri != null && "file".equals(uri.getScheme())) {
					file = new File(uri.toURL().getFile());
				} else {
					// try to resolve relative to the base
					URI baseURI = tryParseURI(base);
					if (baseURI != null && "file".equals(baseURI.getScheme())) {
						URI absoluteURI = baseURI.resolve(href);
						file = new File(absoluteURI.toURL().getFile());
					} else {
						file = new File(base, href);
					}
				}
			}

			if (file.isFile()) {
				return file;
			} else {
				return null;
			}
		}

		private URI tryParseURI(String ref) {
			try {
				return new URI(ref);
			} catch (URISyntaxException e) {
				// An unparseable string gives null, so callers fall back to plain path handling.
				return null;
			}
		}
	}

}
