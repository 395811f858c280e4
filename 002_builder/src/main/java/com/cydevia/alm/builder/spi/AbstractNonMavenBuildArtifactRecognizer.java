/*
 * Finds non-Maven build artifacts in a source repository. If the subclass names a marker file, the
 * start folder and two levels of subfolders are searched, and each match becomes one recognized
 * artifact. Without a marker name, one artifact is created for the root folder. Each artifact
 * carries a "config" XML element filled by the subclass. It can also list source directories
 * detected from fixed candidate names, sorted and relative to the root. Any exception is wrapped
 * in GenericBuilderException.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.internal.RecognizedBuildArtifact;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Archetype of an artifact recognizer which recognizes non-MAVEN builds.<br>
 * Type name of the build artifact, which is recognized by implementations of this archetype,
 * is specified by {@link #getBuildArtifactType()} method. 
 */
public abstract class AbstractNonMavenBuildArtifactRecognizer implements IBuildArtifactRecognizer {
    
    private static final Logger log = Logger.getLogger(AbstractNonMavenBuildArtifactRecognizer.class);
    
    /**
     * Number of folder levels below the start folder that findFiles descends: children and
     * grandchildren.
     */
    private static final int MAX_DEPTH = 2;
    
    @Override
    public Collection recognizeBuildArtifacts(ISourceRepository repo, ILocation folder, ILocation rootFolder) throws GenericBuilderException {
        if (log.isDebugEnabled()) {
            log.debug("recognizeBuildArtifacts: repo=" + repo + ", folder=" + folder + 
                    ", rootFolder=" + rootFolder);
        }
        // Without an explicit root, the search folder serves as the root for relative source paths
        // and tagging.
        if (rootFolder == null) {
            rootFolder = folder;
        }
        try {
            Collection ret = new ArrayList();

            String fileName = getRecognizedFileName();

            if (log.isDebugEnabled()) {
                log.debug("recognizeBuildArtifacts: trying to find file " + fileName +
                        " for type " + getBuildArtifactType());
            }
            if (fileName != null) {
                Collection fileLocations = findFiles(fileName, new ArrayList(), repo, folder, MAX_DEPTH);
                if (log.isDebugEnabled()) {
                    log.debug("recognizeBuildArtifacts: found files: " + fileLocations);
                }
                
                Iterator iter = fileLocations.iterator();
                while (iter.hasNext()) {
                    ILocation fileLoc = (ILocation) iter.next();
                    // A match is skipped when createRecognizedBuildArtifact returns null, which
                    // happens when required source directories are missing.
                    IRecognizedBuildArtifact recognized = createRecognizedBuildArtifact(repo, fileLoc, rootFolder);
                    if (recognized != null) {
                        ret.add(recognized);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("recognizeBuildArtifacts: one artifact per recognition");
                }
                IRecognizedBuildArtifact recognized = createRecognizedBuildArtifact(repo, null, rootFolder);
                if (recognized != null) {
                    ret.add(recognized);
                }
            }
            
            if (log.isDebugEnabled()) {
                log.debug("recognizeBuildArtifacts: recognized artifacts: " + ret);
            }
            // Callers get a read-only view.
            return Collections.unmodifiableCollection(ret);
        } catch (Exception ex) {
            // Catches every exception, runtime ones included, and wraps it.
            throw new GenericBuilderException(ex);
        }

    }
    
    @Override
    public boolean isDefaultRecognizer() {
        // A recognizer without a marker file name counts as the default one.
        if (getRecognizedFileName() == null) {
            return true;
        } else {
            return false;
        }
    }
    
    protected abstract String getRecognizedFileName();
    
    /**
     * Depth-first search that adds folder/fileName when it exists and is not a folder, then
     * recurses into subfolders while maxDepth is above zero. The same accumulator is filled and
     * returned. With MAX_DEPTH 2 it finds folder/F, folder/a/F and folder/a/b/F, but not
     * folder/a/b/c/F.
     */
    private Collection findFiles(String fileName, Collection retFileLocations, ISourceRepository repo, ILocation folder,
            int maxDepth) throws IOException {
        ILocation fileLoc = folder.append(fileName);
        if (repo.exists(fileLoc) && (!repo.isFolder(fileLoc))) {
            retFileLocations.add(fileLoc);
        }
        if (maxDepth > 0) {
            // Decremented once before the loop, so every sibling subfolder gets the same remaining
            // depth.
            maxDepth--;
            Collection subLocs = repo.listFolder(folder, false);
            Iterator iter = subLocs.iterator();
            while (iter.hasNext()) {
                ILocation subLoc = (ILocation) iter.next();
                if (repo.isFolder(subLoc)) {
                    findFiles(fileName, retFileLocations, repo, subLoc, maxDepth);
                }
            }
            
            return retFileLocations;
        } else {
            return retFileLocations;
        }
    }
    
    /**
     * Builds the "config" document, lets the subclass fill it, and then optionally adds detected
     * source directories.
     */
    private IRecognizedBuildArtifact createRecognizedBuildArtifact(ISourceRepository repo, ILocation fileLoc, ILocation rootFolder) throws ParserConfigurationException {
        Document doc = DOMHelper.createDocument();
        Element configElem = doc.createElement("config");
        doc.appendChild(configElem);
        
        fillConfiguration(repo, fileLoc, rootFolder, configElem);

        if (requiresSourceDirectoriesRecognition()) {
            //recognize source directories
            Set sourceDirs = new HashSet();
            // fileLoc is null in default mode, so only the root is scanned.
            if (fileLoc != null) {
                // Candidates next to the marker file are collected before those under the root, so
                // they win in addSourceDirectory's overlap checks.
                collectSourceDirectories(sourceDirs, repo, fileLoc.getParentLocation());
            }
            collectSourceDirectories(sourceDirs, repo, rootFolder);
            if (!sourceDirs.isEmpty()) {
                Element srcDirsElem = DOMHelper.createChildElement(configElem, "sourceDirectories");
    
                List sortedSourceDirs = new ArrayList(sourceDirs);
                // Sorting gives a stable order because the HashSet order is arbitrary.
                Collections.sort(sortedSourceDirs, SOURCE_DIRS_COMPARATOR);
                Iterator iter = sortedSourceDirs.iterator();
                while (iter.hasNext()) {
                    ILocation srcDir = (ILocation) iter.next();
                    Element srcDirElem = DOMHelper.createChildElement(srcDirsElem, "sourceDirectory");
                    // Written relative to rootFolder; the engineer later resolves these paths
                    // against its local directory.
                    Text srcDirText = doc.createTextNode(srcDir.getRelativeLocation(rootFolder).getLocationPath());
                    srcDirElem.appendChild(srcDirText);
                }
            } else {
                if (recognizedOnlyWithSourceDirectories()) {
                    if (log.isDebugEnabled()) {
                        log.debug("createRecognizedBuildArtifact: no sources found -> no artifact recognized");
                    }
                    // Returning null makes recognizeBuildArtifacts drop this candidate.
                    return null;
                }
            }
        }
        
        // Tagged by the marker file when there is one, otherwise by the root folder.
        IRecognizedBuildArtifact bArt =  new RecognizedBuildArtifact(getBuildArtifactType(), 
                repo.getLocationTag(fileLoc != null ? fileLoc : rootFolder), rootFolder, Collections.EMPTY_LIST,
                Collections.EMPTY_LIST, configElem);
        return bArt;

    }
    
    protected abstract boolean  requiresSourceDirectoriesRecognition();
    
    protected abstract boolean  recognizedOnlyWithSourceDirectories();
    
    protected abstract String getBuildArtifactType();
    
    protected abstract void fillConfiguration(ISourceRepository repo, ILocation fileLoc, ILocation rootFolder, Element configElem);

    /**
     * Plain lexicographic order of location path strings.
     */
    private static final Comparator SOURCE_DIRS_COMPARATOR = new Comparator() {
        @Override
        public int compare(final Object o1, final Object o2) {
            ILocation loc1 = (ILocation) o1;
            ILocation loc2 = (ILocation) o2;
            String locPath1 = loc1.getLocationPath();
            String locPath2 = loc2.getLocationPath();
            return locPath1.compareTo(locPath2);
        }
    };
    
    /**
     * Candidate source folder names, checked in this order under each base location.
     */
    private static final String[] POSSIBLE_SOURCE_DIRS = new String[] {
            "src/main/java", "src",  "source" ,"sources", "java",
            "src1/main/java", "src1",  "source1" ,"sources1", "java1",
            "src2/main/java", "src2",  "source2" ,"sources2", "java2"
    };
    
    /**
     * Each candidate that exists as a folder is offered to addSourceDirectory.
     */
    private void collectSourceDirectories(Set retSourceDirs, ISourceRepository repo, ILocation baseLoc) {
        //check if exists every possible item and if yes add it
        String[] dirNames = POSSIBLE_SOURCE_DIRS;
        for (String dirName : dirNames) {
            ILocation loc = baseLoc.append(dirName);
            if (repo.isFolder(loc)) {
                addSourceDirectory(retSourceDirs, loc);
            }
        }
        
    }
    
    /**
     * Rejects an exact duplicate, and any location that hasRootLocation relates to an already kept
     * one in either direction. The first related folder offered is therefore kept, so the order of
     * POSSIBLE_SOURCE_DIRS and of the base locations decides which one stays.
     */
    private void addSourceDirectory(Set sourceDirs, ILocation loc) {
        if (sourceDirs.contains(loc)) {
            return;
        }
        Iterator iter = sourceDirs.iterator();
        while (iter.hasNext()) {
            ILocation iterLoc = (ILocation) iter.next();
            if (iterLoc.hasRootLocation(loc) || loc.hasRootLocation(iterLoc)) {
                return;
            }
        }
        
        sourceDirs.add(loc);
    }

}
