/*
 * Parses calculation descriptor XML into an ordered list of configs, each pairing a set of
 * artifact selectors with a site or custom calculation descriptor, and merges more specific
 * configurations into generic ones. The nested CalculationDescriptorConfig parses each root child:
 * site-descriptor children add preconfigured-report settings, and custom-descriptor children add
 * calculator definitions. Lookup matches on descriptor name and the exact selector set. merge
 * folds each specific config into the entry with the same name and selectors; failing that, into a
 * new copy of the name's selector-less entry; otherwise it appends the config unchanged.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.alm.builder.model.ICustomCalculationDescriptor;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalculationDescriptorsConfig {

	public CalculationDescriptorsConfig(InputStream is) throws Exception {

		Document doc = DOMHelper.parseDocument(is, null);
		Collection elems = DOMHelper.getContainedElements(doc.getDocumentElement());
		for (Iterator iter = elems.iterator(); iter.hasNext();) {
			Element elem = (Element) iter.next();
			// A root child whose tag is neither site-descriptor nor custom-descriptor still yields
			// a config, but its descriptor stays null.
			CalculationDescriptorConfig config = new CalculationDescriptorConfig(elem);
			addCalculationDescriptorConfig(config);
		}
	}

	private List configs = new ArrayList();

	private static final String ELEM_SITE_DESCRIPTOR = "site-descriptor";
	private static final String ELEM_CUSTOM_DESCRIPTOR = "custom-descriptor";
	private static final String ELEM_ARTIFACTS = "artifacts";
	private static final String ELEM_ARTIFACT = "artifact";
	private static final String ELEM_GROUP_ID = "groupId";
	private static final String ELEM_ARTIFACT_ID = "artifactId";
	private static final String ELEM_TAG = "tag";
	private static final String ELEM_PROPERTIES = "properties";
	private static final String ELEM_GOALS = "goals";
	private static final String ELEM_GOAL = "goal";
	private static final String ATTR_NAME = "name";
	private static final String ELEM_DESCRIPTION = "description";
	private static final String ELEM_AGGREGATION = "aggregation";
	private static final String ELEM_CALCULATOR = "calculator";
	private static final String ELEM_MAVEN_REPORT = "maven-report";
	private static final String ELEM_PLUGIN = "plugin";
	private static final String ELEM_USE_PRECONFIGURED_REPORTS = "use-preconfigured-reports";
	private static final String ELEM_REPORT_ID = "report-id";
	private static final String ELEM_REPORT_NAME = "report-name";
	private static final String ELEM_EXTENSION = "extension";

	/**
	 * Returns the first config, in list order, whose name equals the given name and whose selector
	 * set equals the given one. Passing an empty set finds the generic, selector-less entry for
	 * that name. A null name never matches.
	 */
	public CalculationDescriptorConfig getCalculationDescriptorConfig(String name, Set selectors) {
		for (Iterator iter = configs.iterator(); iter.hasNext();) {
			CalculationDescriptorConfig config = (CalculationDescriptorConfig) iter.next();
			if (config.getCalculationDescriptorName().equals(name)) {
				if (config.hasSameSelectors(selectors)) {
					return config;
				}
			}
		}
		return null;
	}

	public Collection getCalculationDescriptorConfigs() {
		return Collections.unmodifiableCollection(configs);
	}

	private void addCalculationDescriptorConfig(CalculationDescriptorConfig config) {
		configs.add(config);
	}

	public static class CalculationDescriptorConfig {

		/**
		 * All shared parts (extensions, description, properties, goals, aggregation, selectors,
		 * maven reports) are read first. The element's own tag then decides which descriptor type
		 * receives them.
		 */
		public CalculationDescriptorConfig(Element elem) {
			// NAME
			String name = DOMHelper.getAttributeValue(elem, ATTR_NAME, "_default");

			// EXTENSION
			List extensions = new ArrayList();
			// Extension elements sit directly under the descriptor and may repeat. Each one
			// contributes its text, in document order.
			List extensionElems = DOMHelper.getContainedElements(elem, ELEM_EXTENSION);
			for (Iterator extensionElemsIter = extensionElems.iterator(); extensionElemsIter.hasNext();) {
				Element extensionElem = (Element) extensionElemsIter.next();
				String extension = DOMHelper.getContainedText(extensionElem);
				extensions.add(extension);
			}

			// DESCRIPTION
			String description = DOMHelper.getElementValue(elem, ELEM_DESCRIPTION, null);

			// CALCULATION PROPERTIES
			Properties calculationProps = new Properties();
			Element propsElem = DOMHelper.getContainedElement(elem, ELEM_PROPERTIES);
			if (propsElem != null) {
				// Same mapping as build properties: the child's tag name is the key and its text
				// the value, and a repeated tag overwrites the earlier value.
				List propElems = DOMHelper.getContainedElements(propsElem);
				for (Iterator iter = propElems.iterator(); iter.hasNext();) {
					Element propElem = (Element) iter.next();
					String key = DOMHelper.getTagName(propElem);
					String value = DOMHelper.getContainedText(propElem);
					calculationProps.setProperty(key, value);
				}
			}

			// GOALS
			List goals = new ArrayList();
			Element goalsElem = DOMHelper.getContainedElement(elem, ELEM_GOALS);
			if (goalsElem != null) {
				Collection goalElems = DOMHelper.getContainedElements(goalsElem, ELEM_GOAL);
				for (Iterator iter = goalElems.iterator(); iter.hasNext();) {
					Element goalElem = (Element) iter.next();
					goals.add(DOMHelper.getContainedText(goalElem));
				}
			}

			// AGGREGATION
			Boolean isAggregation = ObjectHelper.getBoolean(DOMHelper.getElementValue(elem, ELEM_AGGREGATION, null), null);

			// ARTIFACTS
			Element artifactsElem = DOMHelper.getContainedElement(elem, ELEM_ARTIFACTS);
			if (artifactsElem != null) {
				Collection artifactElems = DOMHelper.getContainedElements(artifactsElem, ELEM_ARTIFACT);
				for (Iterator iter = artifactElems.iterator(); iter.hasNext();) {
					Element artifactElem = (Element) iter.next();
					String groupId = DOMHelper.getElementValue(artifactElem, ELEM_GROUP_ID, null);
					String artifactId = DOMHelper.getElementValue(artifactElem, ELEM_ARTIFACT_ID, null);
					String repoTag = DOMHelper.getElementValue(artifactElem, ELEM_TAG, null);
					// Builds selectors the same way as
					// BuildDescriptorsConfig.parseBuildArtifactSelector, with missing children
					// passed as null.
					IBuildArtifactSelector sel = new BuildArtifactSelector(groupId, artifactId, repoTag);
					selectors.add(sel);
				}
			}

			// REPORTS
			List reportDefs = new ArrayList();
			Collection reportElems = DOMHelper.getContainedElements(elem, ELEM_MAVEN_REPORT);
			for (Iterator reportElemsIter = reportElems.iterator(); reportElemsIter.hasNext();) {
				Element reportElem = (Element) reportElemsIter.next();
				Element pluginElem = DOMHelper.getContainedElement(reportElem, ELEM_PLUGIN);
				// A maven-report without a plugin child is skipped silently instead of failing.
				if (pluginElem == null) {
					continue;
				}
				String groupId = DOMHelper.getElementValue(pluginElem, ELEM_GROUP_ID, null);
				String artifactId = DOMHelper.getElementValue(pluginElem, ELEM_ARTIFACT_ID, null);
				// The whole plugin element is passed along, so ReportDefinition can read more than
				// the two coordinates taken here.
				ICalculationDescriptor.IReportDefinition def = new ReportDefinition(groupId, artifactId, pluginElem);
				reportDefs.add(def);
			}

			// The node name, not an attribute, picks the descriptor type.
			if (ELEM_SITE_DESCRIPTOR.equals(elem.getNodeName())) {

				// PRECONFIGURED REPORTS
				Boolean usingPreconfiguredReports = ObjectHelper.getBoolean(DOMHelper.getElementValue(elem, ELEM_USE_PRECONFIGURED_REPORTS, null), null);
				// Report id and name are read only for site descriptors. Custom descriptors get
				// calculators instead.
				String reportId = DOMHelper.getElementValue(elem, ELEM_REPORT_ID, null);
				String reportName = DOMHelper.getElementValue(elem, ELEM_REPORT_NAME, null);

				descriptor = new SiteCalculationDescriptor(name, extensions, description, goals, isAggregation, calculationProps, reportDefs,
						usingPreconfiguredReports, reportId, reportName);
			} else if (ELEM_CUSTOM_DESCRIPTOR.equals(elem.getNodeName())) {

				// CALCULATORS
				List defs = new ArrayList();
				// As with reports, a calculator without a plugin child is skipped.
				Collection calculatorElems = DOMHelper.getContainedElements(elem, ELEM_CALCULATOR);
				for (Iterator iter = calculatorElems.iterator(); iter.hasNext();) {
					Element calculatorElem = (Element) iter.next();
					Element pluginElem = DOMHelper.getContainedElement(calculatorElem, ELEM_PLUGIN);
					if (pluginElem == null) {
						continue;
					}
					String groupId = DOMHelper.getElementValue(pluginElem, ELEM_GROUP_ID, null);
					String artifactId = DOMHelper.getElementValue(pluginElem, ELEM_ARTIFACT_ID, null);
					ICustomCalculationDescriptor.ICalculatorDefinition def = new CalculatorDefinition(groupId, artifactId, pluginElem);
					defs.add(def);
				}

				descriptor = new CustomCalculationDescriptor(name, extensions, description, goals, isAggregation, calculationProps, reportDefs, defs);
			}
		}

		private Set selectors = new HashSet();

		private AbstractCalculationDescriptor descriptor;

		public Set getBuildArtifactSelectors() {
			return Collections.unmodifiableSet(selectors);
		}

		public boolean hasSameSelectors(Set otherSelectors) {
			// Copying the argument into a HashSet makes the comparison plain set equality: order
			// does not matter, and a matching selector must be equal by its equals and hashCode.
			return selectors.equals(new HashSet(otherSelectors));
		}

		public ICalculationDescriptor getCalculationDescriptor(Properties calculationProps) {
			return descriptor.clone(calculationProps);
		}

		/**
		 * The selector set becomes the union of both sets. When merge is reached through an exact
		 * lookup match the two sets are already equal, so only the descriptor changes.
		 */
		void merge(CalculationDescriptorConfig specificConfig) {
			selectors.addAll(specificConfig.selectors);
			descriptor.merge(specificConfig.descriptor);
		}

		CalculationDescriptorConfig mergeAsNew(CalculationDescriptorConfig specificConfig) {
			// Merging into a copy leaves the generic entry untouched, so other specific configs
			// can still be layered on it. For example, generic {} merged with specific {A} gives a
			// new config with selectors {A}.
			final CalculationDescriptorConfig copy = new CalculationDescriptorConfig(this);
			copy.merge(specificConfig);
			return copy;
		}

		/**
		 * The descriptor is cloned with empty Properties, so merge on the copy does not touch the
		 * source's descriptor object.
		 */
		public CalculationDescriptorConfig(CalculationDescriptorConfig toCopy) {
			selectors.addAll(toCopy.selectors);
			this.descriptor = toCopy.descriptor.clone(new Properties());
		}

		public String getCalculationDescriptorName() {
			return descriptor.getName();
		}
	}

	/**
	 * For each specific config named "site" with selectors {A}: if a "site"/{A} entry exists, it
	 * is merged in place; otherwise, if a "site"/{} entry exists, a merged copy with selectors {A}
	 * is appended; otherwise the specific config itself is appended. Appended entries are found by
	 * later lookups in this same loop.
	 */
	public void merge(CalculationDescriptorsConfig specificConfig) {
		Collection specificConfigs = specificConfig.getCalculationDescriptorConfigs();
		for (Iterator iter = specificConfigs.iterator(); iter.hasNext();) {
			CalculationDescriptorConfig config = (CalculationDescriptorConfig) iter.next();
			CalculationDescriptorConfig genericConfig = getCalculationDescriptorConfig(config.getCalculationDescriptorName(), config
					.getBuildArtifactSelectors());
			if (genericConfig != null) {
				genericConfig.merge(config);
			} else {
				genericConfig = getCalculationDescriptorConfig(config.getCalculationDescriptorName(), new HashSet());
				if (genericConfig != null) {
					addCalculationDescriptorConfig(genericConfig.mergeAsNew(config));
				} else {
					addCalculationDescriptorConfig(config);
				}
			}
		}
	}
}
