/*
 * Base class for engineers of non-Maven build artifacts. amendBuildArtifact reads the prepared
 * artifact's XML configuration and copies group id, artifact id, label and description onto the
 * artifact. It registers a recursive resource and stores the semicolon-joined source directories
 * and the version as type-specific values, then calls the subclass hook. createPOMFile reads those
 * type-specific keys back to write a pom.xml with "ant" packaging and a builder plugin. Extra
 * source directories become add-sources executions, and subclasses can add an antrun plugin.
 */
package com.cydevia.alm.builder.spi;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.maven.model.Build;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginExecution;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.Element;

/**
 * Archetype of an artifact builder which produces non-MAVEN builds.<br>
 * Type name of the build artifact, which is produced by implementations of this archetype,
 * is specified by {@link #getBuildArtifactType()} method. 
 */
public abstract class AbstractNonMavenBuildArtifactEngineer implements IBuildArtifactEngineer {
    
    /**
     * Packaging written into every generated POM.
     */
    private static final String POM_PACKAGING = "ant";

    private static final String ARTIFACT_ID_ANTRUN_PLUGIN = "maven-antrun-plugin";
    
    /**
     * Type-specific value keys: amendBuildArtifact writes them and createPOMFile reads them.
     */
    private static final String DATA_KEY_SOURCE_DIRECTORIES = "sourceDirectories";
    private static final String DATA_KEY_VERSION = "version";
    
    /**
     * Joins source directories in amendBuildArtifact; createPOMFile splits on the literal ";", so
     * both must stay the same character.
     */
    private static final char DATA_KEY_SOURCE_DIRECTORIES_SEP = ';';
    
    /**
     * Used when the configuration has no version element or there is no configuration at all.
     */
    private static final String DEFAULT_VERSION = "1.0.0";
    
    private static final String ELEM_GROUP_ID = "groupId";
    private static final String ELEM_ARTIFACT_ID = "artifactId";
    private static final String ELEM_VERSION = "version";

    
    /**
     * Element names read from the prepared artifact's configuration. They match the
     * sourceDirectories/sourceDirectory elements that the non-Maven recognizer writes.
     */
    private static final String ELEM_SOURCE_DIRECTORIES = "sourceDirectories";
    private static final String ELEM_SOURCE_DIRECTORY = "sourceDirectory";
    private static final String ELEM_LABEL = "label";
    private static final String ELEM_DESCRIPTION = "description";
    
    /**
     * Type name of the produced artifact; also the artifact id used when the configuration gives
     * none.
     */
    protected abstract String getBuildArtifactType();  
    
    /**
     * Subclass hook, called last in amendBuildArtifact after the common fields have been set.
     */
    protected abstract void amendBuildArtifactInternal(IEngineeringContext context) throws GenericBuilderException;
    
    @Override
    public void amendBuildArtifact(IEngineeringContext context) throws GenericBuilderException {
        IPreparedBuildArtifact buildArtifact = context.getPreparedBuildArtifact();
        String groupId = null;
        String artifactId = getBuildArtifactType();
        String description = null;
        String label = null;
        StringBuffer sourceDirectories = new StringBuffer();
        String version = DEFAULT_VERSION;
        
        Element configuration =  buildArtifact.getConfiguration();
        if (configuration != null) {
            // Each lookup passes the value assigned above as its last argument, so null, the
            // artifact type or DEFAULT_VERSION are the fallbacks.
            groupId = DOMHelper.getElementValue(configuration, ELEM_GROUP_ID, groupId);
            artifactId = DOMHelper.getElementValue(configuration, ELEM_ARTIFACT_ID, artifactId);
            version = DOMHelper.getElementValue(configuration, ELEM_VERSION, version);
            label = DOMHelper.getElementValue(configuration, ELEM_LABEL, label);
            description = DOMHelper.getElementValue(configuration, ELEM_DESCRIPTION, description);
            
            Element sourceDirectoriesElem = DOMHelper.getContainedElement(configuration, ELEM_SOURCE_DIRECTORIES);
            if (sourceDirectoriesElem != null) {
                List sourceDirectoryElems = DOMHelper.getContainedElements(sourceDirectoriesElem, ELEM_SOURCE_DIRECTORY);
                Iterator iter  = sourceDirectoryElems.iterator();
                while (iter.hasNext()) {
                    Element sourceDirectoryElem = (Element) iter.next();
                    String sourceDirectory = DOMHelper.getContainedText(sourceDirectoryElem);
                    // A separator goes only between entries: "src" then "lib" gives "src;lib".
                    if (sourceDirectories.length() > 0) {
                        sourceDirectories.append(DATA_KEY_SOURCE_DIRECTORIES_SEP);
                    }
                    sourceDirectories.append(sourceDirectory);
                }                
            }
        }
     
        // Null values are not written, so fields without a configured value are left as they are
        // on the artifact.
        if (groupId != null) {
            buildArtifact.setGroupId(groupId);
        }
        if (artifactId != null) {
            buildArtifact.setArtifactId(artifactId);
        }
        if (description != null) {
            buildArtifact.setDescription(description);
        }
        
        if (label != null) {
            buildArtifact.setLabel(label);
        }
        
        // Every artifact gets this one recursive resource, so all files under its source location
        // are downloaded into its target directory.
        buildArtifact.addResource(new LocalDeploymentDefinition(Location.getLocation(""), new File(""), true));

        // The source list is stored only when at least one directory was configured; the version
        // is always stored.
        if (sourceDirectories.length() > 0) {
            buildArtifact.setTypeSpecificValue(DATA_KEY_SOURCE_DIRECTORIES, sourceDirectories.toString());
        }
        buildArtifact.setTypeSpecificValue(DATA_KEY_VERSION, version);
        
        // Runs last, so a subclass can overwrite anything set above.
        amendBuildArtifactInternal(context);
        
    }
    
    /**
     * Builds a non-recursive definition for one location whose target folder mirrors the
     * location's parent path, with '/' turned into the platform separator. For example, a parent
     * path "docs/api" becomes the File "docs/api". Without a parent, the initial File("") target
     * is kept.
     */
    protected ILocalDeploymentDefinition createSingleFileDeploymentDefinitionForAggregation(ILocation loc) {
        File targetParentLoc = new File("");
        ILocation relParentLoc = loc.getParentLocation();
        if (relParentLoc != null) {
            targetParentLoc = new File(relParentLoc.getLocationPath().replace('/', File.separatorChar)); 
        }
        return new LocalDeploymentDefinition(loc, targetParentLoc, false);
    }
    
    /**
     * Looks up a property in the artifact's build properties, falling back to def.
     */
    protected String getPropertyValue(String prop, String def, IContextualBuildArtifact artifact) {
        Properties props = BuildPropertiesHelper.getProperties(artifact);
        return props.getProperty(prop, def);
    }
    
    /**
     * Creates one execution of the add-sources goal bound to the given phase. It lists srcDirs
     * from startIndex on and skips blank entries. Each execution gets a fresh UUID id, so two
     * executions on the same plugin never share an id. For example, {"/w/src", "/w/gen"} with
     * startIndex 1 yields a single sourceDirectory "/w/gen".
     */
    private PluginExecution createAddSourcesPluginExecution(String phase, String[] srcDirs, int startIndex) {
        PluginExecution exec = new PluginExecution();
        exec.setId(UUID.nextUUID());
        exec.setPhase(phase);
        exec.addGoal("add-sources");
        Xpp3Dom configElem = new Xpp3Dom("configuration");
        exec.setConfiguration(configElem);
        
        Xpp3Dom sourceDirectoriesElem = new Xpp3Dom("sourceDirectories");
        configElem.addChild(sourceDirectoriesElem);
        
        for (int i = startIndex; i < srcDirs.length; i++) {
            String srcDir = srcDirs[i];
            if (srcDir.trim().length() > 0) {
                Xpp3Dom sourceDirectoryElem = new Xpp3Dom("sourceDirectory");
                sourceDirectoriesElem.addChild(sourceDirectoryElem);
                sourceDirectoryElem.setValue(srcDir);
            }
        }
        return exec;
    }
    
    /**
     * Subclass decides the folder where pom.xml is written.
     */
    protected abstract File getPOMFileFolder(IEngineeringContext context, String buildDescriptorName,
            String calculationDescriptorName, File localDir) throws GenericBuilderException;
    
    @Override
    public File createPOMFile(IEngineeringContext context, String buildDescriptorName,
            String calculationDescriptorName, File localDir) throws GenericBuilderException {
        IContextualBuildArtifact artifact = context.getContextualBuildArtifact();
        
        File pomFile = new File(getPOMFileFolder(context, buildDescriptorName,
                calculationDescriptorName, localDir), "pom.xml");
        Model pom = new Model();
        pom.setModelVersion("4.0.0");

        pom.setGroupId(artifact.getBuildArtifact().getGroupId());
        pom.setArtifactId(artifact.getBuildArtifact().getArtifactId());
        
        pom.setPackaging(POM_PACKAGING);
        // Reads back the version stored by amendBuildArtifact.
        pom.setVersion(artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_VERSION));
        pom.setName(artifact.getBuildArtifact().getLabel());
        
        Build build = new Build();
        pom.setBuild(build);
        Plugin builderPlugin = new Plugin();
        build.addPlugin(builderPlugin);
        builderPlugin.setGroupId("com.cydevia.maven");
        builderPlugin.setArtifactId("maven-builder-plugin");
        // With extensions enabled, Maven can load lifecycle and packaging definitions from the
        // builder plugin.
        builderPlugin.setExtensions(true);

        String srcDirsValue = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_SOURCE_DIRECTORIES);
        if (srcDirsValue != null) {
            // source directories are made absolute, relative to the local directory
            String[] srcDirs = srcDirsValue.split(";");
            // Rewrites the array in place, so later steps see absolute paths.
            absolutizeDirs(localDir, srcDirs);
            if (srcDirs.length > 0) {
                // The first directory becomes the main sourceDirectory; the rest are added by
                // executions. Example: "src;gen" with localDir /w gives sourceDirectory /w/src and
                // add-sources of /w/gen.
                if (srcDirs[0].trim().length() > 0) {
                    build.setSourceDirectory(srcDirs[0]);
                }
                if (srcDirs.length > 1) {
                
                    // Each execution is added only for the descriptor that was named: a build adds
                    // to generate-sources, a calculation adds to pre-site, and both names add both
                    // executions.
                    if (buildDescriptorName != null) {
                        builderPlugin.addExecution(createAddSourcesPluginExecution("generate-sources", srcDirs, 1));
                    }
                    if (calculationDescriptorName != null) {
                        builderPlugin.addExecution(createAddSourcesPluginExecution("pre-site", srcDirs, 1));
                    }
                }
            }
        }

        if (requiresAntPlugin()) {
            Plugin antPlugin = new Plugin();
            build.addPlugin(antPlugin);
            // No groupId is set, so Maven's default plugin group applies.
            antPlugin.setArtifactId(ARTIFACT_ID_ANTRUN_PLUGIN);
            Xpp3Dom antPluginConfig = new Xpp3Dom("configuration");
            antPlugin.setConfiguration(antPluginConfig);
            // The subclass fills a configuration element that has just been created empty.
            fillAntPluginConfiguration(context, buildDescriptorName, calculationDescriptorName, localDir, antPluginConfig);
        }
        
        try {
            POMFileHelper.savePOM(pom, pomFile);
        } catch (IOException ex) {
            // Write failures are wrapped so callers only deal with GenericBuilderException.
            throw new GenericBuilderException("Unable to write to " + pomFile, ex); 
        }
        // Attaches the POM file to the artifact under "local.pom" for later steps.
        artifact.addAttachedValue("local.pom", pomFile);
        return pomFile;
    }
    
    /**
     * Resolves each entry against localDir in place and returns it with '/' separators. For
     * example, localDir /w and "src/main/java" become "/w/src/main/java".
     */
    protected void absolutizeDirs(File localDir, String[] dirs) {
        for (int i = 0; i < dirs.length; i++) {
            String dirStr = dirs[i];
            File dir = new File(localDir, dirStr.replace('/', File.separatorChar));
            dirs[i] = dir.getAbsolutePath().replace(File.separatorChar, '/');
        }
        
    }
    
    /**
     * When false, createPOMFile never calls fillAntPluginConfiguration.
     */
    protected abstract boolean requiresAntPlugin();
    
    protected abstract void fillAntPluginConfiguration(IEngineeringContext context, String buildDescriptorName,
            String calculationDescriptorName, File localDir, Xpp3Dom antPluginConfig) throws GenericBuilderException;
    
    @Override
    public List deriveMavenGoals(IEngineeringContext context, String buildName) {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
    
    @Override
    public Collection expandDerivedBuildDeploymentDefinition(IEngineeringContext context,
            IBuildDescriptor.IDerivedBuildDeploymentDefinition derivedDef) {
        // No expansion; always the shared immutable empty list.
        return Collections.EMPTY_LIST;
    }
    
}
