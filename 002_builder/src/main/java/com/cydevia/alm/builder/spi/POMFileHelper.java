/*
 * Static helpers for Maven POM files: reading and writing a POM model as UTF-8 through the Maven
 * Xpp3 reader and writer, mapping between a module's POM and its module path, building an artifact
 * selector from a POM's coordinates, and finding or adding the builder plugin entry in a POM's DOM
 * tree. The methods share no state, so they can be called in any order, and the model methods and
 * the DOM method work on separate representations of a POM.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;
import org.w3c.dom.Element;

public final class POMFileHelper {
	
	public static final String DEFAULT_POM_NAME = "pom.xml";
	
	public static final String BUILDER_PLUGIN_GROUP_ID = "com.cydevia.maven";
	
	public static final String BUILDER_PLUGIN_ARTIFACT_ID = "maven-builder-plugin";
	
	private POMFileHelper() {
	}
	
	
	/**
	 * Writes the model as UTF-8 and replaces any earlier file content; the finally block closes
	 * the writer even when serialisation throws.
	 */
	public static void savePOM(Model pom, File pomFile) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(pomFile), "UTF-8");
		try {
			MavenXpp3Writer xppWriter = new MavenXpp3Writer();
			xppWriter.write(w, pom);
		} finally {
			w.close();
		}
	}


	/**
	 * The stream opened here is closed by the overload below when it closes its reader.
	 */
	public static Model loadPOM(File pomFile) throws IOException, XmlPullParserException {
		return loadPOM(new FileInputStream(pomFile));
	}


	/**
	 * Decodes the stream as UTF-8, and closing the reader in the finally block also closes the
	 * wrapped stream, on return or on failure.
	 */
	public static Model loadPOM(InputStream is) throws IOException, XmlPullParserException {
		Reader r = new InputStreamReader(is, "UTF-8");
		try {
			MavenXpp3Reader xppReader = new MavenXpp3Reader();
			return xppReader.read(r);
		} finally {
			r.close();
		}		
	}


	/**
	 * A module is identified by the directory that holds its POM, given relative to localDir.
	 */
	public static String convertPOMFileToModuleLocation(File pomFile, File localDir) {
		File moduleDir = pomFile.getParentFile();
		return FileHelper.getRelativeFilePath(localDir, moduleDir);
	}
	
	
	/**
	 * The module path is resolved from the parent location of pomLoc: with pomLoc ending in
	 * a/pom.xml and module "..\b", the backslash becomes "/", giving a/../b, which is
	 * canonicalised before pom.xml is appended.
	 */
	public static ILocation convertModuleLocationToPOMLocation(String module, ILocation pomLoc) {
		module = module.replace('\\', '/');
		pomLoc = pomLoc.getParentLocation();
		pomLoc = pomLoc.append(module);
		pomLoc = Location.getCanonicalLocation(pomLoc);
		return pomLoc.append(DEFAULT_POM_NAME);
	}

	
	/**
	 * A missing group id falls back to the parent's, but a missing artifact id has no fallback and
	 * is rejected; repoTag is captured as given, so a null tag later matches only artifacts whose
	 * tag is also null.
	 */
	public static IBuildArtifactSelector getSelectorForPOM(Model pom, String repoTag) {
		String groupId = pom.getGroupId();
		if (groupId == null) {
			Parent parent = pom.getParent();
			if (parent != null) {
				groupId = parent.getGroupId();
			}
		}
		if (groupId == null) {
			throw new IllegalArgumentException("Group id is not set");
		}
		String artifactId = pom.getArtifactId();
		if (artifactId == null) {
			throw new IllegalArgumentException("Artifact id is not set");
		}
		final String capturedGroupId = groupId;
		final String capturedArtifactId = artifactId;
		return new IBuildArtifactSelector() {
			@Override
			public String getRepositoryTag() {
				return repoTag;
			}
			
			@Override
			public String getGroupId() {
				return capturedGroupId;
			}
			@Override
			public String getArtifactId() {
				return capturedArtifactId;
			}
		};
	}

	
	/**
	 * Creates build and plugins when they are missing, then returns the first plugin whose groupId
	 * and artifactId both equal the builder constants. A new plugin with extensions set to true is
	 * appended only when none matches, so repeated calls add no duplicate.
	 */
	public static Element findOrCreateBuilderPluginDOMElement(Element projectElem) {
		Element buildElem = DOMHelper.getOrCreateChildElement(projectElem, "build");
		Element pluginsElem = DOMHelper.getOrCreateChildElement(buildElem, "plugins");
		List pluginElems = DOMHelper.getContainedElements(pluginsElem, "plugin");
		for (Iterator iter = pluginElems.iterator(); iter.hasNext();) {
			Element pluginElem = (Element) iter.next();
			String groupId = DOMHelper.getElementValue(pluginElem, "groupId", null);
			String artifactId = DOMHelper.getElementValue(pluginElem, "artifactId", null);
			if (BUILDER_PLUGIN_GROUP_ID.equals(groupId) && BUILDER_PLUGIN_ARTIFACT_ID.equals(artifactId)) {
				return pluginElem;
			}
		}
		Element builderPluginElem = DOMHelper.createChildElement(pluginsElem, "plugin");
		DOMHelper.createChildElementWithTextValue(builderPluginElem, "groupId", BUILDER_PLUGIN_GROUP_ID);
		DOMHelper.createChildElementWithTextValue(builderPluginElem, "artifactId", BUILDER_PLUGIN_ARTIFACT_ID);
		DOMHelper.createChildElementWithTextValue(builderPluginElem, "extensions", "true");
		return builderPluginElem;
	}

}
