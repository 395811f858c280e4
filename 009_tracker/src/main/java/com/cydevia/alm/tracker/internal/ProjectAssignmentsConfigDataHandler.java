package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handler is responsible for reading and writing code of the configuration file
 * <pre>
 * <assignments>
 *    <project id="Project1" percent="52" />
 *    <project id="Project2" percent="48" />
 * </assignments>
 * </pre>
 */
public class ProjectAssignmentsConfigDataHandler extends AbstractDataHandler {

	//tag names
	private static final String EL_ASSIGNMENTS = "assignments";
	private static final String EL_PROJECT = "project";
	//attribute names
	private static final String AT_ID = "id";
	private static final String AT_PERCENT = "percent";

	/**
	 * {@inheritDoc}
	 * Merges the two maps together. The percent sum is not checked here!
	 *
	 * @see com.cydevia.platform.repository.spi.config.AbstractDataHandler#mergeData(java.lang.Object, java.lang.Object)
	 */
	@Override
	protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
		// A new map is built so the previous result is never changed. For a duplicate project
		// the entry from singleConf wins.
		Map previous = new HashMap((Map) previousResult);
		previous.putAll((Map) singleConf);
		return previous;
	}

	/**
	 * <p>Serializes the data back into the XML configuration.
	 *
	 * <p>This is the reverse implementation to the method
	 * {@link #processData(java.io.InputStream, com.cydevia.subterra.base.location.ILocation) } which
	 * parses the content.
	 *
	 * @param data Map with projectId as key and percent as value to serialize into the XML file.
	 * @return Returns the content of the file as {@link ByteArrayInputStream}.
	 * @see com.cydevia.platform.repository.spi.config.AbstractDataHandler#processConfig(java.lang.Object)
	 * @throws Exception
	 */
	@Override
	protected InputStream processConfig(Object data) throws Exception {
		Document document = DOMHelper.createDocument();
		Element rootElement = document.createElement(EL_ASSIGNMENTS);
		document.appendChild(rootElement);
		Map map = (Map) data;
		// This runs the same checks as processData, but throws instead of skipping. Entries are
		// written in map iteration order, and an exception part way through means nothing is
		// returned at all.
		int sum = 0;
		//We check if object is not null to support that the configuration is not available
		if (map != null) {
			for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); ) {
				Map.Entry entry = (Map.Entry) iter.next();
				String projectId = (String) entry.getKey();
				if (projectId == null || projectId.trim().length() == 0) {
					throw new IllegalArgumentException("ProjectId cannot be null or empty.");
				}
				// A null percent fails with a NullPointerException when it is unboxed.
				Integer percent = (Integer) entry.getValue();
				if (percent <= 0 || percent > 100) {
					throw new IllegalArgumentException("Invalid value of percent: " + percent + " value must be between 1 and 100 (inclusive).");
				}
				sum += percent;
				if (sum > 100) {
					throw new IllegalArgumentException("Sum of percent can not be bigger than 100.");
				}
				Element element = document.createElement(EL_PROJECT);
				// The ID is trimmed when written but is not trimmed when read back.
				element.setAttribute(AT_ID, projectId.trim());
				element.setAttribute(AT_PERCENT, percent.toString());
				rootElement.appendChild(element);			
			}
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DOMHelper.writeDocument(document, outputStream);
		return new ByteArrayInputStream(outputStream.toByteArray());
	}

	/**
	 * <p>Reads the XML configuration and creates its representation.
	 *
	 * <p>This implementation creates Map with projectId as key and percent as value;
	 *
	 * <p>The XML file must be in given form:
	 *
	 * <pre>
	 * <assignments>
	 *    <project id="Project1" percent="52" />
	 *    <project id="Project2" percent="48" />
	 * </assignments>
	 * </pre>
	 *
	 * @param content
	 *            representation of the data in the raw format.
	 * @param location
	 *            location of the configuration file you are reading in the repository.
	 * @return Map with the element "project" as pairs key =
	 *         project.getAttribute(&quot;id&quot;) value = new
	 *         Integer(project.getAttribute(&quot;percent&quot;)). Invalid elements are skipped;
	 *         if the file cannot be read or the percent sum exceeds 100, an empty Map is returned.
	 * @see com.cydevia.platform.repository.spi.config.AbstractDataHandler#processData(java.io.InputStream,
	 *      com.cydevia.subterra.base.location.ILocation)
	 */
	@Override
	protected Object processData(InputStream content, ILocation location) throws Exception {
		//data storage
		Map result = new HashMap();
		try {
			//use Cydevia DOMHelper
			Document document = DOMHelper.parseDocument(content, null);
			//Get document element, the root (name does not matter)
			Element root = document.getDocumentElement();
			// getElementsByTagName finds "project" elements at any depth under the root, not just
			// its direct children.
			NodeList childNodes = root.getElementsByTagName(EL_PROJECT);
			int sum = 0;
			for (int i = 0; i < childNodes.getLength(); i++) {
				//NOTE that we can cast any node to element in XML
				Element element = (Element) childNodes.item(i);
				String projectId = element.getAttribute(AT_ID);
				String percentStr = element.getAttribute(AT_PERCENT);
				//Basic validation with description what is wrong; invalid elements are logged and skipped
				if (projectId == null || projectId.trim().length() == 0) {
					logger.error("Project is empty in configuratuion file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
					//moving to the next element in the XML configuration file
					continue;
				}
				// The first entry for a project ID wins. The check compares the untrimmed ID, so "
				// P1" and "P1" are different keys.
				if (result.containsKey(projectId)) {
					logger.error("Duplicated Project id: " + projectId + " in configuratuion file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
					//moving to the next element in the XML configuration file
					continue;
				}
				if (percentStr == null || percentStr.trim().length() == 0) {
					logger.error("Percent is empty in configuratuion file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
					//moving to the next element in the XML configuration file
					continue;
				}
				try {
					int percent = Integer.parseInt(percentStr);
					if (percent <= 0 || percent > 100) {
						logger.error("Invalid value in percent in configuratuion file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
						//moving to the next element in the XML configuration file
						continue;
					}
					// Only entries that pass every check count toward the sum. For example, 60 +
					// 50 = 110 throws away the whole file, even the entries already accepted.
					sum += percent;
					if (sum > 100) {
						logger.error("Percent sum is bigger than 100 in configuratuion file: " + location.toString() + ", this configuration file is ignored.");
						result.clear();
						return result;
					}
					result.put(projectId, new Integer(percent));
				} catch (NumberFormatException e) {
					logger.error("Invalid value in percent in configuratuion file: " + location.toString() + ", this configuration element is ignored: " + element.toString());
				}
			}
		} catch (Exception e) {
			// A parse failure still returns whatever entries were collected before the error.
			logger.error("Error reading configuration file: " + location.toString() + " the file is ignored.", e);
		}
		return result;
	}

	private static final Logger logger = Logger.getLogger(ProjectAssignmentsConfigDataHandler.class);
}
