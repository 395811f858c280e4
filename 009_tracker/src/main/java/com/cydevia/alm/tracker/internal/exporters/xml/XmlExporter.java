/*
 * Exporter that writes the transform output unchanged as a byte stream: the generated XML itself,
 * or the stylesheet's output when a template is set.
 */
package com.cydevia.alm.tracker.internal.exporters.xml;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.exporter.IExporter;
import com.cydevia.alm.tracker.exporter.IXmlGenerator;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.io.OutputStream;
import java.net.URI;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

public class XmlExporter extends AbstractXmlExporter implements IExporter {

	public XmlExporter(IRepositoryService repoService, ITrackerService trackerService, IXmlGenerator xmlGenerator) {
		super(repoService, trackerService, xmlGenerator);
	}

	@Override
	protected Result createResult(OutputStream out, URI templateURI) {
		// The template URI is ignored, because a plain stream result has no references to resolve.
		return new StreamResult(out);
	}

}
