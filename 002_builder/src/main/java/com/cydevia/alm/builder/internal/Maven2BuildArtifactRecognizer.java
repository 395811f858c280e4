/*
 * Finds pom.xml files in a repository folder and in up to two levels of subfolders. Each one
 * becomes a "maven2" recognized artifact. Its configuration holds the POM path relative to the
 * root folder, under the same element name that Maven2BuildArtifactEngineer reads as the POM
 * location.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class Maven2BuildArtifactRecognizer implements IBuildArtifactRecognizer {

	private static final Logger log = Logger.getLogger(Maven2BuildArtifactRecognizer.class);
	
	/**
	 * Depth 2 covers the folder itself, its children and its grandchildren.
	 */
	private static final int MAX_DEPTH = 2;
	
	public boolean isDefaultRecognizer() {
		return false;
	}

	public Collection recognizeBuildArtifacts(ISourceRepository repo, ILocation folder, ILocation rootFolder) throws GenericBuilderException {

		if (log.isDebugEnabled()) {
			log.debug("recognizeBuildArtifacts: repo=" + repo + ", folder=" + folder + ", rootFolder=" + rootFolder);
		}
		
		// Without an explicit root, POM paths are made relative to the scanned folder.
		if (rootFolder == null) {
			rootFolder = folder;
		}
		
		// Repository and XML errors are both rethrown as GenericBuilderException, so callers see a
		// single failure type.
		try {
			
			// 1.) Find all POM files in the folder.
			Collection pomLocations = findPOMs(new ArrayList(), repo, folder, MAX_DEPTH);
			
			if (log.isDebugEnabled()) {
				log.debug("recognizeBuildArtifacts: found POMs: " + pomLocations);
			}
			
			// 2.) Transform any POM location into a recognized folder.
			Collection ret = new ArrayList(pomLocations.size());
			for (Iterator iter = pomLocations.iterator(); iter.hasNext(); ) {
				ILocation pomLoc = (ILocation) iter.next();
				IRecognizedBuildArtifact recognized = createRecognizedBuildArtifact(repo, pomLoc, rootFolder);
				ret.add(recognized);
			}	
			
			if (log.isDebugEnabled()) {
				log.debug("recognizeBuildArtifacts: recognized artifacts: " + ret);
			}
			
			return Collections.unmodifiableCollection(ret);
		} catch (Exception e) {
			throw new GenericBuilderException(e);
		}
	}

	/**
	 * Adds matches to the collection passed in and returns that same collection. A "pom.xml" entry
	 * that is itself a folder is ignored. Folders reached with maxDepth 0 are checked for a POM
	 * but not listed.
	 */
	private Collection findPOMs(Collection pomLocations, ISourceRepository repo, ILocation folder, int maxDepth) throws IOException {
		
		// Check whether we have a POM in the provided folder. If yes, add it to the result.
		ILocation pomLoc = folder.append("pom.xml");
		if (repo.exists(pomLoc) && !repo.isFolder(pomLoc)) {
			pomLocations.add(pomLoc);
		}
		
		// Check whether we need to descent into subdirectories as well.
		if (maxDepth > 0) {
			// Only the local copy is decremented, so every sibling subfolder is searched with the
			// same remaining depth.
			maxDepth--;
			Collection subLocs = repo.listFolder(folder, false);
			Iterator iter = subLocs.iterator();
			while (iter.hasNext()) {
				ILocation subLoc = (ILocation) iter.next();
				if (repo.isFolder(subLoc)) {
					findPOMs(pomLocations, repo, subLoc, maxDepth);
				}
			}
			return pomLocations;
		}
		return pomLocations;
	}

	/**
	 * Builds a config element holding a pom element whose text is the relative path. For pomLoc
	 * root/sub/pom.xml and rootFolder root, the text is "sub/pom.xml".
	 */
	private IRecognizedBuildArtifact createRecognizedBuildArtifact(ISourceRepository repo, ILocation pomLoc, ILocation rootFolder) throws ParserConfigurationException {
		
		Document doc = DOMHelper.createDocument();
		Element configElem = doc.createElement("config");
		doc.appendChild(configElem);
		Element pomElem = doc.createElement(Maven2BuildArtifactEngineer.ELEM_POM);
		configElem.appendChild(pomElem);
		Text  pomText = doc.createTextNode(pomLoc.getRelativeLocation(rootFolder).getLocationPath());
		pomElem.appendChild(pomText);
		
		return new RecognizedBuildArtifact(Maven2BuildArtifactEngineer.BUILD_ARTIFACT_TYPE, repo.getLocationTag(pomLoc),
				rootFolder,
				Collections.EMPTY_LIST,
				Collections.EMPTY_LIST,
				configElem);
	}
}
