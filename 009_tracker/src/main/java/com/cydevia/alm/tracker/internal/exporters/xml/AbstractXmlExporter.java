/*
 * Runs an export: it checks the tracker policy, optionally wraps each work item so its title
 * carries the outline number, and builds a SAX transformer from the configuration's template. The
 * injected generator then streams work item XML through that transformer into a result chosen by
 * the subclass. An empty template gives an identity transform, so the generated XML itself is
 * written. The template's absolute URI is kept per thread, and the static getBase exposes it to
 * extension code running during the transform on that thread.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.alm.tracker.ITrackerPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExportTemplate;
import com.cydevia.alm.tracker.exporter.ITableExportConfiguration;
import com.cydevia.alm.tracker.exporter.IXmlGenerator;
import com.cydevia.alm.tracker.internal.exporters.CydeviaUriResolver;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * Base class for XML-related exporters.</br>
 * If {@link PARAM_USE_OUTLINE_NUMBERS} is true (default - false) all titles is prefixed with
 * {@link IWorkItem#getOutlineNumber()} before exporting.
 * 
 */
public abstract class AbstractXmlExporter {
	private ITrackerService trackerService;
	private IRepositoryService repoService;
	private URIResolver uriResolver;

	private static final String PARAM_USE_OUTLINE_NUMBERS = "useOutlineNumbers";
	/**
	 * Set by export on the exporting thread when the template is non-empty, and read through
	 * getBase by Base64Loader while the stylesheet runs.
	 */
	private static ThreadLocal<String> baseLocal = new ThreadLocal<String>();

	public static String getBase() {
		return baseLocal.get();
	}

	public AbstractXmlExporter(IRepositoryService repoService, ITrackerService trackerService, IXmlGenerator xmlGenerator) {
		this.trackerService = trackerService;
		this.repoService = repoService;
		// The factory and the template's transformer share this one resolver, built from the same
		// repository and tracker services.
		this.uriResolver = new CydeviaUriResolver(repoService, trackerService);
		this.xmlGenerator = xmlGenerator;
	}

	private IXmlGenerator xmlGenerator;

	/**
	 * Subclasses turn the buffered stream into the transform's target; templateURI is null when
	 * the template is empty.
	 */
	protected abstract Result createResult(OutputStream out, URI templateURI);

	public void export(IExportConfiguration config, OutputStream out) throws Exception {
		ITrackerPolicy trackerPolicy = trackerService.getTrackerPolicy();
		// The licence check runs before the configuration is inspected, so an unsupported
		// configuration also fails here first when the policy forbids XML export.
		if (!trackerPolicy.canUseXmlExport()) {
			throw new RuntimeException("You need Enterpise or Requirements License to use this feature.");
		}

		if (config instanceof ITableExportConfiguration) {
			ITableExportConfiguration tableConfig = (ITableExportConfiguration) config;
			Collection<IWorkItem> workItems = tableConfig.getWorkItems();
			Object useOutlineNumbers = config.getParameter(PARAM_USE_OUTLINE_NUMBERS);
			// If the parameter is present it must be a Boolean, or the cast throws
			// ClassCastException; null or false leaves the items unwrapped.
			if (useOutlineNumbers != null && ((Boolean) useOutlineNumbers).booleanValue() == true) {
				Collection<IWorkItem> newWorkItems = new ArrayList<IWorkItem>();
				for (IWorkItem workItem : workItems) {
					// Each proxy implements only IWorkItem and uses the item's own class loader.
					newWorkItems.add((IWorkItem) Proxy.newProxyInstance(workItem.getClass().getClassLoader(),
							new Class[] { IWorkItem.class }, new WorkItemInvocationHandler(workItem)));
				}
				workItems = newWorkItems;
			}
			IExportTemplate template = config.getTemplate();

			// One byte is read ahead to test for an empty template, then pushed back so the
			// stylesheet parser sees the whole content.
			PushbackInputStream content = new PushbackInputStream(template.getContent());
			SAXTransformerFactory transforerFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
			transforerFactory.setErrorListener(new LoggingErrorListener());
			transforerFactory.setURIResolver(uriResolver);
			TransformerHandler transformerHandler = null;
			URI templateURI = null;
			int read = content.read();
			if (read == -1) {
				transformerHandler = transforerFactory.newTransformerHandler();
			} else {
				content.unread(read);
				Source source = new StreamSource(content);
				// The system id lets relative references in the stylesheet resolve against the
				// template's repository location.
				templateURI = repoService.getAccessibleURLForLocation(template.getLocation());

				String base = templateURI.toASCIIString();
				source.setSystemId(base);

				// TODO: find better way to pass base to uri resolver
				baseLocal.set(base);
				transformerHandler = transforerFactory.newTransformerHandler(source);
				Transformer transformer = transformerHandler.getTransformer();
				transformer.setErrorListener(new LoggingErrorListener());
				transformer.setURIResolver(getUriResolver());
			}

			Transformer transformer = transformerHandler.getTransformer();
			transformer.setErrorListener(new LoggingErrorListener());
			// Indents by two spaces; the indent-amount key is a Xalan-specific output property.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			OutputStream bufOut = new BufferedOutputStream(out);
			// The result must be in place before generation starts, because the generator pushes
			// SAX events straight into the handler.
			transformerHandler.setResult(createResult(bufOut, templateURI));
			xmlGenerator.generateXML(workItems, transformerHandler);

			// Flushing hands the buffered bytes to the caller's stream, which is left open.
			bufOut.flush();

		} else {
			throw new IllegalArgumentException("Unsupported export configuration: " + config.getClass().getName());
		}

	}

	/**
	 * Errors and fatal errors are only logged and never rethrown, so the processor decides whether
	 * to go on; warnings are logged at info level.
	 */
	private static final class LoggingErrorListener implements ErrorListener {
		@Override
		public void error(TransformerException e) throws TransformerException {
			LOG.error("Error from XSLT processor: " + e.getMessage(), e);
		}

		@Override
		public void fatalError(TransformerException e) throws TransformerException {
			LOG.error("Fatal error from XSLT processor: " + e.getMessage(), e);
		}

		@Override
		public void warning(TransformerException exception) throws TransformerException {
			LOG.info("Warning from XSLT processor: " + exception.toString(), exception);
		}
	}

	private static final Logger LOG = Logger.getLogger(XmlExporter.class);

	public static Logger getLOG() {
		return LOG;
	}

	protected URIResolver getUriResolver() {
		return uriResolver;
	}

	private static class WorkItemInvocationHandler implements InvocationHandler {
		private IWorkItem workItem;

		public WorkItemInvocationHandler(IWorkItem workItem) {
			this.workItem = workItem;
		}

		/**
		 * Both getTitle and getValue("title") return the outline number, a space, then the title:
		 * outline "1.2" and title "Intro" give "1.2 Intro". A null outline number leaves the title
		 * unchanged. Every other call, including equals and toString, goes to the wrapped item.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if ((method.getName().equals("getValue") && "title".equals(args[0]))
					|| (method.getName().equals("getTitle"))) {
				String title = workItem.getTitle();
				String outlineNumber = workItem.getOutlineNumber();
				if (outlineNumber != null) {
					return outlineNumber + " " + title;
				} else {
					return title;
				}
			} else {
				try {
					// Reflection wraps the target's exceptions, so the cause is rethrown to keep
					// the proxy transparent to callers.
					return method.invoke(workItem, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}
	}
}
