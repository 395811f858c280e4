/*
 * Reads a Maven 2 POM and turns it into build artifact metadata and deployment definitions.
 * amendBuildArtifact finds the POM path in the artifact's configuration, with "pom.xml" as the
 * default, and loads the POM from the source repository. It then copies the ids, description and
 * name onto the prepared artifact, registers deployment and aggregation resources, stores the
 * relative POM path, and adds a selector for each module. Later, createPOMFile resolves that
 * stored path under a local directory and attaches the result as "local.pom".
 * expandDerivedBuildDeploymentDefinition needs that attachment, plus "local.deployment.space", to
 * be present when it builds the deployment of the POM's "target" directory.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.alm.builder.spi.LocalDeploymentDefinition;
import com.cydevia.alm.builder.spi.POMFileHelper;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.w3c.dom.Element;

public class Maven2BuildArtifactEngineer implements IBuildArtifactEngineer {

	private static final Logger log = Logger.getLogger(Maven2BuildArtifactEngineer.class);
	
	/** Value of {@link IBuildArtifact#getType()} for maven 2 artifacts. */
	public static final String BUILD_ARTIFACT_TYPE = "maven2";
	/** Name of implicit default build deployment definition. */
	public static final String DEFAULT_BUILD_DEPLOYMENT_ARTIFACT = "default";
	
	public static final String DATA_KEY_POM = "pom";
	/**
	 * Element holding the path to the project object model (POM) file. 
	 * This value is relative to the base location of the underlying artifact.
	 */
	public static final String ELEM_POM = "pom";
	/** Element holding the group Id of this artifact. */
	public static final String ELEM_GROUP_ID = "groupId";
	/** Element holding the artifact Id of this artifact. */
	public static final String ELEM_ARTIFACT_ID = "artifactId";
	/** Element holding the description of this artifact. */
	public static final String ELEM_DESCRIPTION = "description";
	

	/**
	 * A failure to read or parse the main POM aborts with GenericBuilderException. A missing group
	 * or artifact id is only logged, and the artifact keeps whatever value it already had.
	 */
	public void amendBuildArtifact(IEngineeringContext context) throws GenericBuilderException {
		
		ISourceRepository sourceRepo = context.getSourceRepository();
		
		IPreparedBuildArtifact artifact = context.getPreparedBuildArtifact();
		
		// Resolve POM location.
		String pomLocation = "pom.xml";
		
		Element config = artifact.getConfiguration();
		// With no configuration, or no pom element in it, the current value "pom.xml" is passed as
		// the default and stays in effect.
		if (config != null) {
			pomLocation = DOMHelper.getElementValue(config, ELEM_POM, pomLocation);
		}
		
		ILocation relPomLocation = Location.getLocation(pomLocation);
		// The configured path is relative to the artifact's base location, so "sub/pom.xml" is
		// read from base/sub/pom.xml.
		ILocation absPomLocation = relPomLocation.getAbsoluteLocation(artifact.getBaseLocation());
		
		Model pom = loadPOM(sourceRepo, absPomLocation);
		
		// Find out group id - we'll need that to resolve against maven repos.
		String groupId = pom.getGroupId();
		// A POM may inherit its group id from its parent block, so the parent's value is used when
		// the POM itself has none.
		if (groupId == null) {
			Parent parent = pom.getParent();
			if (parent != null) {
				groupId = parent.getGroupId();
			}
		}
		if (groupId != null) {
			artifact.setGroupId(groupId);
		} else if (log.isEnabledFor(Level.ERROR)) {
			log.error("POM file " + absPomLocation + " has no group id - default will be used, " +
					"but builds will most probably fail");
		}
		
		// Find artifact Id - we need that as well.
		String artifactId = pom.getArtifactId();
		if (artifactId != null) {
			artifact.setArtifactId(artifactId);
		} else if (log.isEnabledFor(Level.ERROR)) {
			log.error("POM file " + absPomLocation + " has no artifact id - default will be used, " +
					"but builds will most probably fail");
		}
		
		// Find artifact description.
		String description = pom.getDescription();
		if (description != null) {
			artifact.setDescription(description);
		}
		
		String label = pom.getName();
		if (label != null) {
			artifact.setLabel(label);
		}
		
		// Define local deployment space: the whole artifact location, recursively.
		artifact.addResource(createLocalDeploymentDefinition(Location.getLocation(""), new File(""), true));
		
		// Add parent POM to aggregation.
		File targetParentPomLocation = new File("");
		// The POM is aggregated non-recursively into the same relative directory it came from. For
		// "a/b/pom.xml" the target is "a/b", with platform separators. When there is no parent
		// location, the target stays the empty root.
		ILocation relParentPomLocation = relPomLocation.getParentLocation();
		if (relParentPomLocation != null) {
			targetParentPomLocation = new File(relParentPomLocation.getLocationPath().replace('/', File.separatorChar));
		}
		artifact.addAggregationResource(createLocalDeploymentDefinition(relPomLocation, targetParentPomLocation, false));
		
		// We keep the (relative) POM file location.
		artifact.setTypeSpecificValue(ELEM_POM, pomLocation);

		@SuppressWarnings("unchecked")
		List<String> modules = pom.getModules();
		// Each module name is resolved against the main POM's absolute location. A module that
		// fails to load is logged and skipped, so one bad module does not stop the others from
		// being added.
		for (Iterator iter = modules.iterator(); iter.hasNext(); ) {
			String module = (String) iter.next();
			ILocation modulePOMLoc = POMFileHelper.convertModuleLocationToPOMLocation(module, absPomLocation);
			try {
				Model modulePOM = loadPOM(sourceRepo, modulePOMLoc);
				String repoTag = sourceRepo.getLocationTag(modulePOMLoc);
				IBuildArtifactSelector moduleSel = POMFileHelper.getSelectorForPOM(modulePOM, repoTag);
				artifact.addContainedArtifact(moduleSel);
			} catch (Exception e) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("POM file " + modulePOMLoc 
							+ " which is part of multiproject " + absPomLocation + " is not vali - " 
							+ "module will be ignored, but builds will most probably fail: " + e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Read and parse errors of any kind are wrapped together with the location that failed.
	 */
	private Model loadPOM(ISourceRepository repo, ILocation loc) throws GenericBuilderException {
		try {
			return POMFileHelper.loadPOM(repo.readFile(loc));
		} catch (Exception e) {
			throw new GenericBuilderException("Unable to read from " + loc, e);
		}
	}
	
	/**
	 * Both paths must be relative, because they are later resolved against a deployment space.
	 * Otherwise an IllegalArgumentException is thrown.
	 */
	private ILocalDeploymentDefinition createLocalDeploymentDefinition(ILocation sourceLocation, File targetDirectory, boolean recursive) {
		if (!sourceLocation.isRelative()) {
			throw new IllegalArgumentException("sourceLocation " + sourceLocation + " must be relative");
		}
		if (targetDirectory.isAbsolute()) {
			throw new IllegalArgumentException("targetDirectory " + targetDirectory + " must be relative");
		}
		return new LocalDeploymentDefinition(sourceLocation, targetDirectory, recursive);
	}
	
	/**
	 * Requires the ELEM_POM value stored by amendBuildArtifact. On Windows "sub/pom.xml" becomes
	 * localDir\sub\pom.xml.
	 */
	public File createPOMFile(IEngineeringContext context, String buildDescriptorName,
			String calculationDescriptorName, File localDir) throws GenericBuilderException {
		IContextualBuildArtifact artifact = context.getContextualBuildArtifact();

		String pom = artifact.getBuildArtifact().getTypeSpecificValue(ELEM_POM);
		// Caution: we need to convert that to local "/" vs. "\" issue. 
		pom = pom.replace('/', File.separatorChar);

		File pomFile = new File(localDir, pom);
		
		// expandDerivedBuildDeploymentDefinition reads this attached value to find the POM's
		// directory.
		artifact.addAttachedValue("local.pom", pomFile);
		
		return pomFile;
	}

	public List deriveMavenGoals(IEngineeringContext context, String buildName) {
		return null;
	}

	/**
	 * Name of the build output directory, looked up as a sibling of the local POM file.
	 */
	private static final String DEFAULT_DEPLOYED_DIRECTORY = "target";
	
	/** Default inclusion pattern. */
	private static final String DEFAULT_DEPLOYED_INCLUDES = "*";
	
	/** Default exclusion pattern, especially excludes those directories not used by maven repos. */
	private static final String DEFAULT_DEPLOYED_EXCLUDES = "classes test-classes";

	/**
	 * Only the definition named "default" is expanded, into exactly one simple definition. Any
	 * other name yields an empty list.
	 */
	public Collection expandDerivedBuildDeploymentDefinition(IEngineeringContext context, final IBuildDescriptor.IDerivedBuildDeploymentDefinition derivedDef) {
		if (DEFAULT_BUILD_DEPLOYMENT_ARTIFACT.equals(derivedDef.getName())) {
			String label = derivedDef.getLabel();
			ILocation targetFolder = derivedDef.getTargetFolder();
			boolean move = derivedDef.isMove(); 
			
			IContextualBuildArtifact ctxArtifact = context.getContextualBuildArtifact();
			IBuildArtifact artifact = ctxArtifact.getBuildArtifact();
			
			// For example, label "Binaries" and artifact label "Core" give "Binaries for Core".
			label += " for " + artifact.getLabel();

			// The group id's dots become folder levels. Target "repo", group "org.example" and
			// artifact "lib" give repo/org/example/lib.
			targetFolder = targetFolder.append(artifact.getGroupId().replace('.', '/')).append(artifact.getArtifactId());
			
			File baseDir = (File) ctxArtifact.getAttachedValue("local.deployment.space");
			File pomLoc = (File) ctxArtifact.getAttachedValue("local.pom");
			
			// If the local POM is work/sub/pom.xml, the exported directory is work/sub/target.
			File localDir = new File(pomLoc.getParentFile(), DEFAULT_DEPLOYED_DIRECTORY);
			
			// We'll export has a relative directory (relative to the deployment space).
			final File localDirRel = new File(FileHelper.getRelativeFilePath(baseDir, localDir));
			
			// These final copies are captured by the anonymous class below, which can only refer
			// to final locals.
			final String finalLabel = label;
			final ILocation finalTargetFolder = targetFolder;
			final boolean finalMove = move;
			
			// Exports everything in the target directory except the classes and test-classes
			// entries, with default excludes also applied.
			return Collections.singleton(new IBuildDescriptor.ISimpleBuildDeploymentDefinition() {

				public ILocation getTargetFolder() {
					return finalTargetFolder;
				}

				public String getLabel() {
					return finalLabel;
				}

				public boolean isUsingDefaultExcludes() {
					return true;
				}

				public File getLocalDirectory() {
					return localDirRel;
				}

				public String getInclusionPatterns() {
					return DEFAULT_DEPLOYED_INCLUDES;
				}

				public String getExclusionPatterns() {
					return DEFAULT_DEPLOYED_EXCLUDES;
				}

				public boolean isMove() {
					return finalMove;
				}
			});
		}
		
		return Collections.EMPTY_LIST;
	}

}
