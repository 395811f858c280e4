/*
 * Turns a stored configuration stream into a BuildWorkItemReportsConfig by parsing it as an XML
 * DOM document and passing that to the config constructor, which checks the root tag and reads
 * each report entry.
 */
package com.cydevia.alm.tracker.internal.buildreports;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Build work item reports configuration data handler.
 * 
 */
public class BuildWorkItemReportsDataHandler extends AbstractDataHandler implements IDataHandler {

	protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	protected InputStream processConfig(Object data) throws Exception {
		throw new RuntimeException("NOT IMPLEMENTED");
	}

	/**
	 * XML parse failures, and the IllegalArgumentException the config constructor raises for a
	 * wrong root tag or an incomplete report entry, leave this method as exceptions.
	 */
	protected Object processData(InputStream content, ILocation location) throws Exception {
		Document doc = DOMHelper.parseDocument(content, null);
		return new BuildWorkItemReportsConfig(doc);
	}
}
