/*
 * Parses an XML stream into a list of build descriptor configurations, one for each child element
 * of the document root. The nested BuildDescriptorConfig turns each child into a BuildDescriptor
 * that holds a name, description, tag, a build definition (properties plus rebuild policies) and
 * deployment steps, along with the set of artifact selectors the descriptor applies to. All
 * parsing happens in the constructors, so a malformed element makes construction throw
 * IllegalArgumentException and no object is returned. Callers then read the stored configs and ask
 * each one for a descriptor cloned with their own build properties.
 */
package com.cydevia.alm.builder.internal.config;

import com.cydevia.alm.builder.internal.persistence.BuilderPersistenceModule;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.spi.BuildArtifactSelector;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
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

public class BuildDescriptorsConfig {

	/**
	 * Field initializers such as configs run before this body even though they are declared below
	 * it, so adding to the list here works. Configs are stored in the order the root children
	 * appear.
	 */
	public BuildDescriptorsConfig(InputStream is) throws Exception {

		Document doc = DOMHelper.parseDocument(is, null);
		// Unlike the filtered calls further down, this call passes no tag name, so each element
		// child of the root becomes a descriptor config whatever its tag.
		Collection elems = DOMHelper.getContainedElements(doc.getDocumentElement());
		for (Iterator iter = elems.iterator(); iter.hasNext();) {
			Element elem = (Element) iter.next();
			BuildDescriptorConfig config = new BuildDescriptorConfig(elem);
			addBuildDescriptorConfig(config);
		}
	}

	/**
	 * Keeps configs in document order. Nothing checks names, so two children with the same name
	 * stay as separate entries.
	 */
	private List configs = new ArrayList();

	/**
	 * ELEM_TAG serves twice: as the descriptor's own tag and as an artifact's repository tag
	 * inside parseBuildArtifactSelector.
	 */
	private static final String ELEM_ARTIFACTS = "artifacts";
	private static final String ELEM_ARTIFACT = "artifact";
	private static final String ELEM_GROUP_ID = "groupId";
	private static final String ELEM_ARTIFACT_ID = "artifactId";
	private static final String ELEM_TAG = "tag";
	private static final String ATTR_NAME = "name";
	private static final String ELEM_DESCRIPTION = "description";
	private static final String ELEM_BUILD = "build";
	private static final String ELEM_PROPERTIES = "properties";
	private static final String ELEM_REBUILD_POLICIES = "rebuild-policies";
	private static final String ELEM_REBUILD_POLICY = "rebuild-policy";
	private static final String ELEM_DEPLOY = "deploy";
	private static final String ELEM_COPY = "copy";
	private static final String ELEM_MOVE = "move";
	private static final String ELEM_ITEM = "item";
	private static final String ATTR_MOVE = "move";
	private static final String ATTR_LABEL = "label";
	private static final String ATTR_TO_DIR = "todir";
	private static final String ATTR_DIR = "dir";
	private static final String ATTR_INCLUDES = "includes";
	private static final String ATTR_EXCLUDES = "excludes";
	private static final String ATTR_DEFAULTEXCLUDES = "defaultexcludes";
	private static final String ATTR_ALL_BY_DEFAULT = "all-by-default";
	private static final String ELEM_REBUILD = "rebuild";
	private static final String ELEM_BUILD_NAME = "build-name";
	private static final String ELEM_PROJECT = "project";

	/**
	 * Read-only view over the live list: callers cannot add or remove entries, and any later
	 * addition to configs would show through.
	 */
	public Collection getBuildDescriptorConfigs() {
		return Collections.unmodifiableCollection(configs);
	}

	private void addBuildDescriptorConfig(BuildDescriptorConfig config) {
		configs.add(config);
	}

	/**
	 * Holds one parsed descriptor as a template, plus the artifact selectors it applies to.
	 */
	public static class BuildDescriptorConfig {

		/**
		 * Reads the parts in a fixed order: name (with "_default" passed as the fallback),
		 * description, tag, artifacts, build, deploy. Only the build policies and deploy steps can
		 * throw.
		 */
		public BuildDescriptorConfig(Element elem) {
			// NAME
			String name = DOMHelper.getAttributeValue(elem, ATTR_NAME, "_default");

			// DESCRIPTION
			String description = DOMHelper.getElementValue(elem, ELEM_DESCRIPTION, null);

			// TAG
			String buildTag = DOMHelper.getElementValue(elem, ELEM_TAG, null);

			// ARTIFACTS
			Element artifactsElem = DOMHelper.getContainedElement(elem, ELEM_ARTIFACTS);
			// Without an artifacts block the selector set stays empty. Selectors are gathered into
			// the selectors field, whose initializer has already run.
			if (artifactsElem != null) {
				Collection artifactElems = DOMHelper.getContainedElements(artifactsElem, ELEM_ARTIFACT);
				for (Iterator iter = artifactElems.iterator(); iter.hasNext();) {
					Element artifactElem = (Element) iter.next();
					IBuildArtifactSelector sel = parseBuildArtifactSelector(artifactElem);
					selectors.add(sel);
				}
			}

			// BUILD PROPERTIES
			Properties buildProps = new Properties();
			// BUILD POLICIES
			boolean rebuildAllByDefault = false;
			// Collects one BuildDependencyDefinition per rebuild-policy, in document order.
			List depsDefs = new ArrayList();
			Element buildElem = DOMHelper.getContainedElement(elem, ELEM_BUILD);
			// Without a build element the definition gets empty properties, rebuildAllByDefault
			// false and no dependency definitions.
			if (buildElem != null) {
				Element propsElem = DOMHelper.getContainedElement(buildElem, ELEM_PROPERTIES);
				if (propsElem != null) {
					List propElems = DOMHelper.getContainedElements(propsElem);
					for (Iterator iter = propElems.iterator(); iter.hasNext();) {
						Element propElem = (Element) iter.next();
						// Each child's tag name becomes the key and its text the value. For
						// example, <maven.test.skip>true</maven.test.skip> gives
						// maven.test.skip=true. A repeated tag overwrites the earlier value.
						String key = DOMHelper.getTagName(propElem);
						String value = DOMHelper.getContainedText(propElem);
						buildProps.setProperty(key, value);
					}
				}
				Element rebuildPoliciesElem = DOMHelper.getContainedElement(buildElem, ELEM_REBUILD_POLICIES);
				if (rebuildPoliciesElem != null) {
					// The all-by-default attribute is read with false as the fallback. It is set
					// before the loop because every policy below uses it as its own default.
					rebuildAllByDefault = ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(rebuildPoliciesElem, ATTR_ALL_BY_DEFAULT), false);
					List policyElems = DOMHelper.getContainedElements(rebuildPoliciesElem, ELEM_REBUILD_POLICY);
					for (Iterator iter = policyElems.iterator(); iter.hasNext();) {
						Element policyElem = (Element) iter.next();
						Element artifactElem = DOMHelper.getContainedElement(policyElem, ELEM_ARTIFACT);
						// A single policy without an artifact aborts parsing of the whole
						// document.
						if (artifactElem == null) {
							throw new IllegalArgumentException("artifact is missing");
						}
						BuildArtifactSelector sel = parseBuildArtifactSelector(artifactElem);
						// A policy's own rebuild element overrides the block default. With
						// all-by-default="true", a policy with no <rebuild> gets true, while one
						// with <rebuild>false</rebuild> gets false.
						boolean rebuild = ObjectHelper.getPBoolean(DOMHelper.getElementValue(policyElem, ELEM_REBUILD, null), rebuildAllByDefault);
						String buildName = DOMHelper.getElementValue(policyElem, ELEM_BUILD_NAME, null);
						String project = DOMHelper.getElementValue(policyElem, ELEM_PROJECT, null);
						BuildDependencyDefinition depDef = new BuildDependencyDefinition(sel, rebuild, buildName, project);
						depsDefs.add(depDef);
					}
				}
			}
			BuildDefinition buildDef = new BuildDefinition(buildProps, rebuildAllByDefault, depsDefs);

			// DEPLOYMENT STEPS
			List deployDefs = new ArrayList();
			Element deployElem = DOMHelper.getContainedElement(elem, ELEM_DEPLOY);
			if (deployElem != null) {
				// Every child of deploy is visited whatever its tag. The tag name chooses the step
				// type further down.
				List deployElems = DOMHelper.getContainedElements(deployElem);
				for (Iterator iter = deployElems.iterator(); iter.hasNext();) {
					Element deployCmdElem = (Element) iter.next();
					IBuildDescriptor.IBuildDeploymentDefinition deployDef = null;
					String deployType = DOMHelper.getTagName(deployCmdElem);
					// Label and todir are checked before the type, so even a child with an
					// unrecognised tag fails when either one is missing.
					String deployLabel = DOMHelper.getAttributeValue(deployCmdElem, ATTR_LABEL);
					if (deployLabel == null) {
						throw new IllegalArgumentException("label is missing");
					}
					String deployToDir = DOMHelper.getAttributeValue(deployCmdElem, ATTR_TO_DIR);
					if (deployToDir == null) {
						throw new IllegalArgumentException("todir is missing");
					}
					ILocation targetLoc = Location.getLocation(deployToDir);
					// The target must be a relative Location, so each step writes under a base
					// location chosen elsewhere.
					if (!targetLoc.isRelative()) {
						throw new IllegalArgumentException("todir is not relative location: " + deployToDir);
					}
					if (ELEM_COPY.equals(deployType) || ELEM_MOVE.equals(deployType)) {
						String deployDir = DOMHelper.getAttributeValue(deployCmdElem, ATTR_DIR);
						if (deployDir == null) {
							throw new IllegalArgumentException("dir is missing");
						}
						// Slashes become the platform separator before the absolute check, so
						// "out/lib" is accepted on any platform, while a value that File counts as
						// absolute is rejected.
						File localDir = new File(deployDir.replace('/', File.separatorChar));
						if (localDir.isAbsolute()) {
							throw new IllegalArgumentException("dir is not relative location: " + deployDir);
						}
						String deployIncludes = DOMHelper.getAttributeValue(deployCmdElem, ATTR_INCLUDES);
						String deployExcludes = DOMHelper.getAttributeValue(deployCmdElem, ATTR_EXCLUDES);
						// The defaultexcludes attribute is passed true as its fallback, unlike the
						// other boolean attributes here, which fall back to false.
						boolean deployDefaultExcludes = ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(deployCmdElem, ATTR_DEFAULTEXCLUDES), true);
						// For copy and move the tag alone decides the move flag. Only item steps
						// read a move attribute.
						boolean move = ELEM_MOVE.equals(deployType);
						deployDef = new SimpleBuildDeploymentDefinition(deployLabel, targetLoc, move, localDir, deployIncludes, deployExcludes,
								deployDefaultExcludes);
					} else if (ELEM_ITEM.equals(deployType)) {
						// An item step takes a name instead of a directory and pattern set.
						String deployName = DOMHelper.getAttributeValue(deployCmdElem, ATTR_NAME);
						if (deployName == null) {
							throw new IllegalArgumentException("name is missing");
						}
						boolean move = ObjectHelper.getPBoolean(DOMHelper.getAttributeValue(deployCmdElem, ATTR_MOVE), false);
						deployDef = new DerivedBuildDeploymentDefinition(deployLabel, targetLoc, move, deployName);
					}
					// A child whose tag is neither copy, move nor item leaves deployDef null and
					// is dropped here, after passing the label and todir checks.
					if (deployDef != null) {
						deployDefs.add(deployDef);
					}
				}
			}
			// If no step was kept, either because deploy is absent or because all its children had
			// unknown tags, the list is replaced by the defaults from BuilderPersistenceModule.
			if (deployDefs.isEmpty()) {
				deployDefs = BuilderPersistenceModule.createDefaultBuildDeploymentDefinitions();
			}

			descriptor = new BuildDescriptor(name, description, buildTag, buildDef, deployDefs);
		}

		private Set selectors = new HashSet();

		private BuildDescriptor descriptor;

		public Set getBuildArtifactSelectors() {
			return Collections.unmodifiableSet(selectors);
		}

		/**
		 * Hands out descriptor.clone with the caller's properties, not the stored descriptor, so
		 * the parsed descriptor stays a template across calls.
		 */
		public IBuildDescriptor getBuildDescriptor(Properties buildProps) {
			return descriptor.clone(buildProps);
		}

		public String getBuildDescriptorName() {
			return descriptor.getName();
		}
	}

	/**
	 * Shared by the artifacts block and by rebuild policies. A missing groupId, artifactId or tag
	 * child is passed to the selector as null.
	 */
	static BuildArtifactSelector parseBuildArtifactSelector(Element elem) {
		String groupId = DOMHelper.getElementValue(elem, ELEM_GROUP_ID, null);
		String artifactId = DOMHelper.getElementValue(elem, ELEM_ARTIFACT_ID, null);
		String repoTag = DOMHelper.getElementValue(elem, ELEM_TAG, null);
		return new BuildArtifactSelector(groupId, artifactId, repoTag);
	}
}
