/*
 * Copies a build artifact and the artifacts it contains from a source repository into local
 * deployment directories, then creates and adjusts a Maven POM file for each one. A caller
 * configures a DeployJobUnit through its setters. activate() then checks that configuration,
 * decides whether aggregation mode applies, and walks the artifact tree once to choose each
 * artifact's directory and count the expected work. runInternal() walks the same tree again: it
 * downloads resources, copies shared configuration, recurses into children and finishes the POM.
 * The two walks share per-artifact values stored on the contextual artifacts, so activate() must
 * complete before runInternal(), and both walks must use the same child filter.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.IMasterBuildJobUnit;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.alm.builder.model.ICustomCalculationDescriptor;
import com.cydevia.alm.builder.model.ILocalDeploymentDefinition;
import com.cydevia.alm.builder.model.ISiteCalculationDescriptor;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineerRepository;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.alm.builder.spi.POMFileHelper;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.Model;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates deploy job units registered under JOB_NAME and describes them to the job framework with
 * a hidden descriptor.
 */
public class DeployJobUnitFactory implements IJobUnitFactory {

    /**
     * Configuration contract for a deploy unit. activate() requires the build artifact, contextual
     * repository, deployment space, engineer repository and source repository to be set, and each
     * of those setters rejects null. The descriptor names and the properties may stay null.
     */
    public interface IDeployJobUnit extends IJobUnit {

        void setDeploymentSpace(File dir);

        void setBuildArtifact(IBuildArtifact buildArtifact);

        void setSourceRepository(ISourceRepository repo);

        void setBuildArtifactEngineerRepository(IBuildArtifactEngineerRepository repo);

        void setBuildDescriptorName(String name);

        void setCalculationDescriptorName(String name);

        void setContextualBuildArtifactRepository(IContextualBuildArtifactRepository repo);

        void setProperties(Properties properties);

        /**
         * Key under which each contextual artifact stores the File of its own deployment
         * directory; written during activation and read by every deploy step.
         */
        String ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE = "local.deployment.space";
    }

    private final class DeployJobUnit extends AbstractJobUnit implements IDeployJobUnit {

        /**
         * Validates the configuration, then prepares the whole tree so that runInternal only has
         * to read back what is computed here.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void activate() throws GenericJobException {
            if (buildArtifact == null) {
                throw new GenericJobException("setBuildArtifact() was not called");
            }
            if (ctxRepo == null) {
                throw new GenericJobException("setContextualBuildArtifactRepository() was not called");
            }
            if (deploymentSpace == null) {
                throw new GenericJobException("setDeploymentSpace() was not called");
            }
            if (engineerRepo == null) {
                throw new GenericJobException("setBuildArtifactEngineerRepository() was not called");
            }
            if (sourceRepo == null) {
                throw new GenericJobException("setSourceRepository() was not called");
            }
            // Aggregation is read from the calculation descriptor only when no build descriptor is
            // named. In that case the calculation name must resolve, including through extensions,
            // or activation fails.
            if (buildDescriptorName == null) {
                ICalculationDescriptor calculationDescriptor = buildArtifact
                        .getCalculationDescriptorWithExtensions(calculationDescriptorName);
                if (calculationDescriptor == null) {
                    throw new GenericJobException("Unknown calculation descriptor " + calculationDescriptorName);
                }
                aggregation = calculationDescriptor.isAggregation();
            }
            if (getLogger().isInfoEnabled() && aggregation) {
                getLogger().info("Aggregation is enabled - only artificial artifacts will be built");
            }
            // In aggregation mode the root itself must be of type "_group_entity"; any other root
            // is rejected here rather than being silently skipped.
            if (!shouldBeDeployed(buildArtifact)) {
                throw new GenericJobException("Aggregation of real artifacts is forbidden");
            }
            // workLength is summed by the recursive walk below; the null parent arguments make the
            // root get its own deployment space.
            workLength = 0;
            findAndLockDeploymentSpaces(buildArtifact, null, null);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("workLength is " + workLength);
            }
        }

        @Override
        public void setDeploymentSpace(File dir) {
            if (dir == null) {
                throw new IllegalArgumentException("dir is null");
            }
            this.deploymentSpace = dir;
        }

        @Override
        public void setBuildArtifact(IBuildArtifact buildArtifact) {
            if (buildArtifact == null) {
                throw new IllegalArgumentException("buildArtifact is null");
            }
            this.buildArtifact = buildArtifact;
        }

        @Override
        public void setSourceRepository(ISourceRepository repo) {
            if (repo == null) {
                throw new IllegalArgumentException("repo is null");
            }
            this.sourceRepo = repo;
        }

        @Override
        public void setBuildArtifactEngineerRepository(IBuildArtifactEngineerRepository repo) {
            if (repo == null) {
                throw new IllegalArgumentException("repo is null");
            }
            this.engineerRepo = repo;
        }

        /**
         * Null means no build step: isBuild() becomes false, so the build POM changes are neither
         * counted nor applied.
         */
        @Override
        public void setBuildDescriptorName(String name) {
            this.buildDescriptorName = name;
        }

        /**
         * Null means no calculation step: isCalculation() becomes false. A null name here together
         * with a null build name makes activate() fail.
         */
        @Override
        public void setCalculationDescriptorName(String name) {
            this.calculationDescriptorName = name;
        }

        @Override
        public void setContextualBuildArtifactRepository(IContextualBuildArtifactRepository repo) {
            if (repo == null) {
                throw new IllegalArgumentException("repo is null");
            }
            this.ctxRepo = repo;
        }

        /**
         * Build property read as a boolean with default false; when true, an artifact deploys
         * straight into the configured deployment space without subdirectories.
         */
        private static final String BUILD_CONFIG_SINGLE_ARTIFACT_DEPLOYMENT = "single.artifact.deployment";

        private boolean isSingleArtifactDeployment(IBuildArtifact artifact) {
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(artifact);
            Properties props = getBuildProperties(ctxArtifact);
            return ObjectHelper.getPBoolean(BuildPropertiesHelper.getPropertyValue(props, BUILD_CONFIG_SINGLE_ARTIFACT_DEPLOYMENT),
                    false);
        }

        /**
         * Chooses the top-level directory for an artifact. Example: for a project with id "p1",
         * group "g", artifact "a" and tag "1.0", the result is deploymentSpace/p1/g/a/1.0, and in
         * aggregation mode deploymentSpace/_agg/p1/g/a/1.0. A group entity that is not a project
         * uses "_root" in place of the project id.
         */
        private File createArtifactDeploymentSpace(IBuildArtifact artifact) {
            if (isSingleArtifactDeployment(artifact)) {
                return deploymentSpace;
            }
            String root = "_root";
            IGroupEntity entity = artifact.getGroupEntity();
            if (entity instanceof IProject) {
                IProject project = (IProject) entity;
                root = project.getId();
            }
            if (aggregation) {
                root = "_agg" + File.separator + root;
            }
            return new File(deploymentSpace, root + File.separator + artifact.getGroupId() + File.separator
                    + artifact.getArtifactId() + File.separator + artifact.getRepositoryTag());
        }

        /**
         * Recursively assigns a directory and a download flag to the artifact and each deployable
         * child, and adds this artifact's expected work units to workLength. A root, or an
         * artifact without a parent context or base location, gets its own space and is
         * downloaded. A child whose base location lies under the parent's gets a nested directory.
         * A child outside the parent's location reuses the parent's directory.
         */
        @SuppressWarnings("unchecked")
        private void findAndLockDeploymentSpaces(IBuildArtifact artifact, ILocation parentBaseLocation, File parentDeploymentSpace)
                throws GenericJobException {
            ILocation baseLoc = artifact.getBaseLocation();
            File deplSpace;
            boolean performDownload;
            if (parentBaseLocation == null || parentDeploymentSpace == null || baseLoc == null) {
                deplSpace = createArtifactDeploymentSpace(artifact);
                performDownload = true;
            } else {
                // Example: parent base location /trunk with space D, child base location
                // /trunk/mod gives D/mod. Such a child is downloaded only in aggregation mode.
                if (baseLoc.hasRootLocation(parentBaseLocation)) {
                    ILocation relBaseLoc = baseLoc.getRelativeLocation(parentBaseLocation);
                    deplSpace = new File(parentDeploymentSpace, relBaseLoc.getLocationPath().replace('/', File.separatorChar));
                    performDownload = aggregation;
                } else {
                    deplSpace = parentDeploymentSpace;
                    performDownload = true;
                }
            }
            // One unit per resource, taken from the same list that downloadArtifact iterates, so
            // the counted work matches the downloads.
            if (performDownload) {
                List<ILocalDeploymentDefinition> resources = aggregation ? artifact.getAggregationResources() : artifact
                        .getResources();
                workLength += resources.size();
            }
            // Per artifact, two fixed units are counted, plus one each when build or calculation
            // is enabled. Example: 3 resources with both enabled give 3 + 2 + 1 + 1 = 7.
            workLength++; // make POM file
            workLength++; // getConfig
            if (isBuild()) {
                workLength++; // alter build pom
            }
            if (isCalculation()) {
                workLength++; // alter calculation pom
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Deployment space for " + artifact + " is " + deplSpace);
            }
            try {
                // Registers the directory as a resource of the owning job; an IOException while
                // doing so aborts activation as a GenericJobException.
                getJob().addResource(new FileJobResource(deplSpace));
            } catch (IOException e) {
                throw new GenericJobException("Deployment space " + deplSpace + " seems invalid", e);
            }
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(artifact);
            ctxArtifact.addAttachedValue(ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE, deplSpace);
            // The download flag must be present for every artifact that deployArtifact visits,
            // because it is unboxed there without a null check.
            ctxArtifact.addAttachedValue(ATTACHED_VALUE_PERFORM_DOWNLOAD, new Boolean(performDownload));
            // Children of a "_group_entity" artifact receive no parent location or space, so each
            // of them gets its own directory from createArtifactDeploymentSpace.
            boolean useSpecifiedBaseLoc = !"_group_entity".equals(artifact.getType());
            if (aggregation) {
                // marks the artifact so that real artifacts are excluded
                ctxArtifact.addAttachedValue("exclude.real.artifacts", Boolean.TRUE);
            }
            Collection contained = artifact.getContainedArtifacts();
            for (Iterator iter = contained.iterator(); iter.hasNext();) {
                IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
                // This filter must stay the same as the one in deployArtifact; a child visited
                // there but skipped here would have no attached values.
                if (!(shouldBeDeployed(containedArtifact))) {
                    continue;
                }
                findAndLockDeploymentSpaces(containedArtifact, useSpecifiedBaseLoc ? baseLoc : null, useSpecifiedBaseLoc ? deplSpace
                        : null);
            }
        }

        /**
         * In aggregation mode only artifacts of type "_group_entity" pass; otherwise every
         * artifact passes.
         */
        private boolean shouldBeDeployed(IBuildArtifact containedArtifact) {
            if (aggregation) {
                if (!("_group_entity".equals(containedArtifact.getType()))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Deploys depth-first: the artifact's own resources and shared configuration, then each
         * deployable child, and only then this artifact's POM, so a parent's POM is produced after
         * all its children's. Each step checks for cancellation and returns without finishing the
         * remaining steps.
         */
        @SuppressWarnings("unchecked")
        private void deployArtifact(IProgressMonitor progress, IBuildArtifact artifact) throws Exception {
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(artifact);
            File deplSpace = (File) ctxArtifact.getAttachedValue(ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE);
            setCurrentTask(progress, "Deploying artifact " + artifact2String(artifact) + " to " + deplSpace);
            boolean performDownload = ((Boolean) ctxArtifact.getAttachedValue(ATTACHED_VALUE_PERFORM_DOWNLOAD)).booleanValue();
            if (performDownload) {
                downloadArtifact(progress, ctxArtifact);
            }
            if (progress.isCanceled()) {
                return;
            }
            deploySharedConfig(progress, ctxArtifact);
            if (progress.isCanceled()) {
                return;
            }
            Collection contained = artifact.getContainedArtifacts();
            for (Iterator iter = contained.iterator(); iter.hasNext();) {
                IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
                if (shouldBeDeployed(containedArtifact)) {
                    deployArtifact(progress, containedArtifact);
                }
                if (progress.isCanceled()) {
                    return;
                }
            }
            finalizePOMFile(progress, ctxArtifact);
            if (progress.isCanceled()) {
                return;
            }
        }

        /**
         * Reports the step to the progress monitor and mirrors it to the info log.
         */
        private void setCurrentTask(IProgressMonitor progress, String task) {
            progress.subTask(task);
            if (getLogger().isInfoEnabled()) {
                getLogger().info(task);
            }
        }

        /**
         * Build property naming the shared configuration folder, resolved relative to a group
         * entity's location.
         */
        private static final String BUILD_CONFIG_SHARED_CONFIG_DIR = "shared.config.dir";

        private static final String DEFAULT_SHARED_CONFIG_DIR = ".cydevia/maven";

        /**
         * Build property naming the folder under the deployment space that receives the shared
         * configuration.
         */
        private static final String BUILD_CONFIG_SHARED_CONFIG_DIR_DEPLOY = "shared.config.dir.deploy";

        private static final String DEFAULT_SHARED_CONFIG_DIR_DEPLOY = ".config";

        /**
         * Searches upward from the artifact's group entity, through its project group and then
         * parent groups, and copies only the first configuration folder it finds. Example: with no
         * .cydevia/maven under the project but one under its group, the group's folder is copied
         * into deplSpace/.config.
         */
        private void deploySharedConfig(IProgressMonitor progress, IContextualBuildArtifact ctxArtifact) throws IOException {
            IBuildArtifact artifact = ctxArtifact.getBuildArtifact();
            File deplSpace = (File) ctxArtifact.getAttachedValue(ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE);
            Properties props = getBuildProperties(ctxArtifact);
            String configDirName = BuildPropertiesHelper.getPropertyValue(props, BUILD_CONFIG_SHARED_CONFIG_DIR,
                    DEFAULT_SHARED_CONFIG_DIR);
            String configDirDeployName = BuildPropertiesHelper.getPropertyValue(props, BUILD_CONFIG_SHARED_CONFIG_DIR_DEPLOY,
                    DEFAULT_SHARED_CONFIG_DIR_DEPLOY);
            // The loop ends when getParentGroupEntity returns null, that is at a top-level group
            // or at an entity that is neither project nor group.
            for (IGroupEntity groupEntity = artifact.getGroupEntity(); groupEntity != null; groupEntity = getParentGroupEntity(groupEntity)) {
                if (progress.isCanceled()) {
                    return;
                }
                ILocation groupEntityLoc = groupEntity.getLocation();
                if (groupEntityLoc == null) {
                    continue;
                }
                ILocation configDirLoc = groupEntityLoc.append(configDirName);
                if (sourceRepo.isFolder(configDirLoc)) {
                    File configDirDeploy = new File(deplSpace, configDirDeployName);
                    setCurrentTask(progress, "Downloading shared configuration from " + getLocationDisplayName(configDirLoc)
                            + " to " + configDirDeploy);
                    // An existing local copy is reverted first; if that fails it is deleted so
                    // that the following synchronize rebuilds it.
                    if (configDirDeploy.exists()) {
                        try {
                            if (getLogger().isDebugEnabled()) {
                                getLogger().debug("revert " + configDirLoc + " to " + configDirDeploy);
                            }
                            sourceRepo.revertLocal(configDirLoc, configDirDeploy, true, true);
                        } catch (IOException e) {
                            if (getLogger().isWarnEnabled()) {
                                getLogger().warn(
                                        "Unable to revert " + configDirDeploy + " - deleting (will be synchronized later): "
                                                + e.getMessage(), e);
                            }
                            FileHelper.delete(configDirDeploy);
                        }
                    }
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug("synchronize " + configDirLoc + " to " + configDirDeploy);
                    }
                    sourceRepo.synchronizeLocal(configDirLoc, configDirDeploy, true, null);
                    break;
                }
            }
            // Consumes the "getConfig" unit counted in activation, whether or not any
            // configuration folder was found.
            progress.worked(1);
        }

        /**
         * Lets the engineer registered for the artifact's type create or locate the POM in the
         * deployment space, then applies the build and calculation changes. It consumes one unit
         * for the POM plus one per enabled step, matching the count made during activation.
         */
        private void finalizePOMFile(IProgressMonitor progress, final IContextualBuildArtifact ctxArtifact) throws Exception {
            final IBuildArtifact artifact = ctxArtifact.getBuildArtifact();
            final IBuildArtifactEngineer engineer = engineerRepo.getBuildArtifactEngineer(artifact.getType());
            final File deplSpace = (File) ctxArtifact.getAttachedValue(ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE);
            final ISourceRepository sourceRepository = sourceRepo;
            final IContextualBuildArtifactRepository contextualRepository = ctxRepo;
            BuildPropertiesHelper.gatherProperties(ctxArtifact, buildDescriptorName, calculationDescriptorName, additionalProperties);
            // Context handed to the engineer. It exposes no prepared artifact, and output files
            // are forwarded to the nearest master build unit among the parent jobs, or dropped
            // when there is none.
            IBuildArtifactEngineer.IEngineeringContext context = new IBuildArtifactEngineer.IEngineeringContext() {

                @Override
                public ISourceRepository getSourceRepository() {
                    return sourceRepository;
                }

                @Override
                public IPreparedBuildArtifact getPreparedBuildArtifact() {
                    return null;
                }

                @Override
                public IContextualBuildArtifact getContextualBuildArtifact() {
                    return ctxArtifact;
                }

                @Override
                public IContextualBuildArtifactRepository getContextualBuildArtifactRepository() {
                    return contextualRepository;
                }

                @Override
                public void registerOutputFile(File file) {
                    IMasterBuildJobUnit master = getMasterBuildJobUnit();
                    if (master != null) {
                        master.registerOutputFile(artifact, file);
                    }
                }

            };
            if (progress.isCanceled()) {
                return;
            }
            setCurrentTask(progress, "Creating or finding POM file for " + artifact2String(artifact) + " in " + deplSpace);
            File pomFile = engineer.createPOMFile(context, buildDescriptorName, calculationDescriptorName, deplSpace);
            if (getLogger().isInfoEnabled()) {
                getLogger().info("POM file created or found in " + pomFile);
            }
            progress.worked(1);
            if (isBuild()) {
                if (progress.isCanceled()) {
                    return;
                }
                setCurrentTask(progress, "Altering " + pomFile + " for build");
                alterPOMFileForBuild(ctxArtifact, pomFile);
                progress.worked(1);
            }
            if (isCalculation()) {
                if (progress.isCanceled()) {
                    return;
                }
                setCurrentTask(progress, "Altering " + pomFile + " for calculation");
                alterPOMFileForCalculation(artifact, pomFile);
                progress.worked(1);
            }
        }

        /**
         * Renders the artifact as group:artifact:tag, for example "g:a:1.0".
         */
        private String artifact2String(IBuildArtifact artifact) {
            return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getRepositoryTag();
        }

        /**
         * Key for the Boolean, set during activation, that says whether deployArtifact downloads
         * this artifact's resources.
         */
        private final static String ATTACHED_VALUE_PERFORM_DOWNLOAD = "perform.download";

        /**
         * Downloads each resource definition into the deployment space; in aggregation mode the
         * aggregation resources are used instead of the regular ones. Each source is resolved
         * against the artifact's base location and canonicalized. An artifact without a base
         * location downloads nothing but still gets its directory created.
         */
        @SuppressWarnings("unchecked")
        private void downloadArtifact(IProgressMonitor progress, IContextualBuildArtifact ctxArtifact) throws IOException {
            if (progress.isCanceled()) {
                return;
            }
            IBuildArtifact artifact = ctxArtifact.getBuildArtifact();
            setCurrentTask(progress, "Downloading resources for " + artifact2String(artifact));
            File deplSpace = (File) ctxArtifact.getAttachedValue(ATTACHED_VALUE_LOCAL_DEPLOYMENT_SPACE);

            ILocation sourceLoc = artifact.getBaseLocation();
            if (sourceLoc != null) {
                List resources = aggregation ? artifact.getAggregationResources() : artifact.getResources();
                for (Iterator iter = resources.iterator(); iter.hasNext();) {
                    ILocalDeploymentDefinition deplDef = (ILocalDeploymentDefinition) iter.next();
                    ILocation resourceLoc = deplDef.getSourceLocation().getAbsoluteLocation(sourceLoc);
                    resourceLoc = Location.getCanonicalLocation(resourceLoc);
                    // An empty target path keeps the deployment space itself; otherwise the target
                    // is a subdirectory of it.
                    File targetDir = deplSpace;
                    String targetDirStr = deplDef.getTargetDirectory().getPath();
                    if (targetDirStr.length() > 0) {
                        targetDir = new File(deplSpace, targetDirStr);
                    }
                    boolean recurse = deplDef.isRecursive();

                    setCurrentTask(progress, "Downloading resource " + getLocationDisplayName(resourceLoc) + " to " + targetDir);

                    Collection includes = null;
                    // A single file is fetched by synchronizing its parent folder non-recursively
                    // with only that file name included. Example: /trunk/docs/readme.txt becomes
                    // /trunk/docs with include readme.txt.
                    if (!sourceRepo.isFolder(resourceLoc)) {
                        includes = Collections.singleton(Location.getLocation(resourceLoc.getLastComponent()));
                        resourceLoc = resourceLoc.getParentLocation();
                        recurse = false;
                    }
                    // As with the shared configuration, an existing target is reverted first and
                    // deleted if the revert fails.
                    if (targetDir.exists()) {
                        try {
                            if (getLogger().isDebugEnabled()) {
                                getLogger().debug("revert " + resourceLoc + " to " + targetDir + " (recurse is " + recurse + ")");
                            }
                            sourceRepo.revertLocal(resourceLoc, targetDir, recurse, true);
                        } catch (IOException e) {
                            if (getLogger().isWarnEnabled()) {
                                getLogger().warn(
                                        "Unable to revert " + targetDir + " - deleting (will be synchronized later): "
                                                + e.getMessage(), e);
                            }
                            FileHelper.delete(targetDir);
                        }
                    }
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(
                                "synchronize " + resourceLoc + " to " + targetDir + " (recurse is " + recurse + ", includes is "
                                        + includes + ")");
                    }
                    sourceRepo.synchronizeLocal(resourceLoc, targetDir, recurse, includes);
                    progress.worked(1);
                    if (progress.isCanceled()) {
                        return;
                    }
                }
            }
            if (progress.isCanceled()) {
                return;
            }

            // Guarantees that the deployment directory exists even when no resource created it; a
            // failed mkdirs surfaces as an IOException.
            if (!deplSpace.isDirectory()) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("no resources - creating empty directory " + deplSpace);
                }
                setCurrentTask(progress, "Making directory " + deplSpace);
                if (!deplSpace.mkdirs()) {
                    throw new IOException("Unable to create directory " + deplSpace);
                }
            }
        }

        /**
         * Returns "" for a null or "default" repository name and "name:" otherwise.
         */
        private String getRepositoryNameDisplayPrefix(ILocation loc) {
            String repoName = loc.getRepositoryName();
            if (repoName != null) {
                if ("default".equals(repoName)) {
                    repoName = "";
                } else {
                    repoName += ":";
                }
            } else {
                repoName = "";
            }
            return repoName;
        }

        private String getRevisionDisplaySuffix(ILocation loc) {
            if (loc.hasRevision()) {
                return "@" + loc.getRevision();
            }
            return "";
        }

        /**
         * Example: repository "ext", path "/a/b" and revision 12 give "ext:/a/b@12"; with the
         * default repository and no revision, just "/a/b".
         */
        private String getLocationDisplayName(ILocation loc) {
            return getRepositoryNameDisplayPrefix(loc) + loc.getLocationPath() + getRevisionDisplaySuffix(loc);
        }

        /**
         * Runs the deployment prepared by activate() from the root artifact. Cancellation before
         * or after the run yields a cancelled status, and any exception is logged and turned into
         * a failed status. done() is called on every path.
         */
        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            String taskName = "Deploying artifact " + artifact2String(buildArtifact) + " and its children to " + deploymentSpace;
            progress.beginTask(taskName, 0);
            if (getLogger().isInfoEnabled()) {
                getLogger().info(taskName);
            }
            try {
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                deployArtifact(progress, buildArtifact);
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }

                return getStatusOK(null);
            } catch (Exception e) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(e.getMessage(), e);
                }
                return getStatusFailed(e.getLocalizedMessage(), e);
            } finally {
                progress.done();
            }
        }

        /**
         * Moves up the group tree: a project yields its project group, a group its parent group,
         * and anything else null, which ends the search in deploySharedConfig.
         */
        private IGroupEntity getParentGroupEntity(IGroupEntity groupEntity) {
            if (groupEntity instanceof IProjectGroup) {
                IProjectGroup group = (IProjectGroup) groupEntity;
                return group.getParentProjectGroup();
            }
            if (groupEntity instanceof IProject) {
                IProject project = (IProject) groupEntity;
                return project.getProjectGroup();
            }
            return null;
        }

        /**
         * Merges build properties for the contextual artifact with the descriptor names and any
         * additional properties given through setProperties.
         */
        private Properties getBuildProperties(IContextualBuildArtifact artifact) {
            return BuildPropertiesHelper.gatherProperties(artifact, buildDescriptorName, calculationDescriptorName, additionalProperties);
        }

        /**
         * Returns the job unit of the closest ancestor job that is a master build unit, or null if
         * no parent job has one.
         */
        IMasterBuildJobUnit getMasterBuildJobUnit() {
            for (IJob job = getJob().getParent(); job != null; job = job.getParent()) {
                IJobUnit unit = job.getJobUnit();
                if (unit instanceof IMasterBuildJobUnit) {
                    return (IMasterBuildJobUnit) unit;
                }
            }
            return null;
        }

        private boolean isCalculation() {
            if (calculationDescriptorName != null) {
                return true;
            }
            return false;
        }

        private boolean isBuild() {
            if (buildDescriptorName != null) {
                return true;
            }
            return false;
        }

        /**
         * Set only in activate(). When true, only "_group_entity" artifacts are deployed,
         * aggregation resources are downloaded, directories get the "_agg" prefix, and each
         * artifact is marked to exclude real artifacts.
         */
        private boolean aggregation = false;
        private static final String ELEM_BUILD = "build";
        private static final String ELEM_PLUGINS = "plugins";
        private static final String ELEM_REPORTING = "reporting";

        /**
         * Unless a site descriptor asks to keep preconfigured reports, the reporting plugins
         * section is removed first. The descriptor's report plugin definitions are then
         * deep-imported into reporting/plugins, which is created when missing.
         */
        private void alterPOMFileForBasicCalculation(ICalculationDescriptor desc, Document pomDoc) {
            boolean wipePreconfiguredReports = true;
            if (desc instanceof ISiteCalculationDescriptor) {
                ISiteCalculationDescriptor siteDesc = (ISiteCalculationDescriptor) desc;
                wipePreconfiguredReports = !siteDesc.isUsingPreconfiguredReports();
            }
            if (wipePreconfiguredReports) {
                Element reportingElem = DOMHelper.getContainedElement(pomDoc.getDocumentElement(), ELEM_REPORTING);
                if (reportingElem != null) {
                    Element pluginsElem = DOMHelper.getContainedElement(reportingElem, ELEM_PLUGINS);
                    if (pluginsElem != null) {
                        // remove the preconfigured report plugins
                        pluginsElem.getParentNode().removeChild(pluginsElem);
                    }
                }
            }

            List reportDefs = desc.getCalculationReportDefinitions();
            if (!reportDefs.isEmpty()) {
                Element reportingElem = DOMHelper.getOrCreateChildElement(pomDoc.getDocumentElement(), ELEM_REPORTING);
                Element pluginsElem = DOMHelper.getOrCreateChildElement(reportingElem, ELEM_PLUGINS);
                for (Iterator iter = reportDefs.iterator(); iter.hasNext();) {
                    ICalculationDescriptor.IReportDefinition reportDef = (ICalculationDescriptor.IReportDefinition) iter.next();
                    Element pluginElem = (Element) pomDoc.importNode(reportDef.getPluginDefinition(), true);
                    pluginsElem.appendChild(pluginElem);
                }
            }
        }

        /**
         * Applies the basic report changes, then deep-imports each calculator plugin definition
         * into build/plugins, creating those elements when needed.
         */
        private void alterPOMFileForCustomCalculation(ICustomCalculationDescriptor desc, Document pomDoc) {
            alterPOMFileForBasicCalculation(desc, pomDoc);
            List calculatorDefs = desc.getCalculatorDefinitions();
            if (!calculatorDefs.isEmpty()) {
                Element buildElem = DOMHelper.getOrCreateChildElement(pomDoc.getDocumentElement(), ELEM_BUILD);
                Element pluginsElem = DOMHelper.getOrCreateChildElement(buildElem, ELEM_PLUGINS);
                for (Iterator iter = calculatorDefs.iterator(); iter.hasNext();) {
                    ICustomCalculationDescriptor.ICalculatorDefinition calculatorDef = (ICustomCalculationDescriptor.ICalculatorDefinition) iter
                            .next();
                    Element pluginElem = (Element) pomDoc.importNode(calculatorDef.getPluginDefinition(), true);
                    pluginsElem.appendChild(pluginElem);
                }
            }
        }

        /**
         * Applies the basic report changes, then adds an execution to the builder plugin that runs
         * the "deploy-reports" goal in the post-site phase with a fresh UUID as its id. Report id
         * and report name fall back to the descriptor name when unset, and the description is
         * written only when present.
         */
        private void alterPOMFileForSiteCalculation(ISiteCalculationDescriptor desc, Document pomDoc) {
            alterPOMFileForBasicCalculation(desc, pomDoc);
            Element builderPluginElem = POMFileHelper.findOrCreateBuilderPluginDOMElement(pomDoc.getDocumentElement());
            Element executionsElem = DOMHelper.getOrCreateChildElement(builderPluginElem, "executions");
            Element executionElem = DOMHelper.createChildElement(executionsElem, "execution");
            DOMHelper.createChildElementWithTextValue(executionElem, "id", UUID.nextUUID());
            DOMHelper.createChildElementWithTextValue(executionElem, "phase", "post-site");
            Element goalsElem = DOMHelper.createChildElement(executionElem, "goals");
            DOMHelper.createChildElementWithTextValue(goalsElem, "goal", "deploy-reports");
            Element configElem = DOMHelper.createChildElement(executionElem, "configuration");
            String reportId = desc.getReportId();
            if (reportId == null) {
                reportId = desc.getName();
            }
            DOMHelper.createChildElementWithTextValue(configElem, "reportId", reportId);
            String reportName = desc.getReportName();
            if (reportName == null) {
                reportName = desc.getName();
            }
            DOMHelper.createChildElementWithTextValue(configElem, "reportName", reportName);
            String reportDesc = desc.getDescription();
            if (reportDesc != null) {
                DOMHelper.createChildElementWithTextValue(configElem, "reportDescription", reportDesc);
            }
        }

        /**
         * Resolves the calculation descriptor again; if it is unknown the POM is left untouched.
         * Otherwise the file is parsed, changed in memory and written back over itself.
         */
        private void alterPOMFileForCalculation(IBuildArtifact artifact, File pomFile) throws Exception {
            ICalculationDescriptor calculationDescriptor = artifact.getCalculationDescriptorWithExtensions(calculationDescriptorName);
            if (calculationDescriptor == null) {
                return;
            }
            Document pomDoc = DOMHelper.parseDocument(pomFile);
            // Descriptors that are neither custom nor site get the basic calculation changes.
            if (calculationDescriptor instanceof ICustomCalculationDescriptor) {
                ICustomCalculationDescriptor customDesc = (ICustomCalculationDescriptor) calculationDescriptor;
                alterPOMFileForCustomCalculation(customDesc, pomDoc);
            } else if (calculationDescriptor instanceof ISiteCalculationDescriptor) {
                ISiteCalculationDescriptor siteDesc = (ISiteCalculationDescriptor) calculationDescriptor;
                alterPOMFileForSiteCalculation(siteDesc, pomDoc);
            } else {
                alterPOMFileForBasicCalculation(calculationDescriptor, pomDoc);
            }
            DOMHelper.writeDocument(pomDoc, pomFile);
        }

        private static final String BUILD_CONFIG_DEFAULT_DEPLOY_REPOSITORY_ID = "default.deploy.repository.id";

        private static final String BUILD_CONFIG_DEFAULT_DEPLOY_REPOSITORY_URL = "default.deploy.repository.url";

        /**
         * Adds a distributionManagement repository from the two build properties, but only when
         * both are set and the POM declares neither distributionManagement nor a parent; in every
         * other case the file is left unchanged.
         */
        @SuppressWarnings("unchecked")
        private void alterPOMFileForBuild(IContextualBuildArtifact ctxArtifact, File pomFile) throws Exception {
            Properties buildProps = BuildPropertiesHelper.getProperties(ctxArtifact);
            String repoId = BuildPropertiesHelper.getPropertyValue(buildProps, BUILD_CONFIG_DEFAULT_DEPLOY_REPOSITORY_ID);
            String repoURL = BuildPropertiesHelper.getPropertyValue(buildProps, BUILD_CONFIG_DEFAULT_DEPLOY_REPOSITORY_URL);
            if (repoId == null || repoURL == null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("... repo id or url are not defined");
                }
                return;
            }

            Model pom = POMFileHelper.loadPOM(pomFile);
            if (pom.getDistributionManagement() != null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("... <distributionManagement> is present");
                }
                return;
            }
            if (pom.getParent() != null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("... <parent> is present");
                }
                return;
            }
            DistributionManagement dm = new DistributionManagement();
            pom.setDistributionManagement(dm);
            DeploymentRepository repo = new DeploymentRepository();
            dm.setRepository(repo);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("... repo: " + repoId + " " + repoURL);
            }
            repo.setId(repoId);
            repo.setUrl(repoURL);
            POMFileHelper.savePOM(pom, pomFile);
        }

        public DeployJobUnit(String jobName, IJobUnitFactory creator) {
            super(jobName, creator);
        }

        private File deploymentSpace;
        private IBuildArtifact buildArtifact;
        private ISourceRepository sourceRepo;
        private IBuildArtifactEngineerRepository engineerRepo;
        private String buildDescriptorName;
        private String calculationDescriptorName;
        private IContextualBuildArtifactRepository ctxRepo;
        /**
         * Number of progress units the deployment expects, summed during activation and exposed
         * through getWorkLength().
         */
        private int workLength;
        /**
         * Optional extra properties passed to each property lookup; they stay null when
         * setProperties is never called.
         */
        private Properties additionalProperties;

        public int getWorkLength() {
            return workLength;
        }

        @Override
        public void setProperties(Properties properties) {
            additionalProperties = properties;
        }
    }

    /**
     * Name under which this factory's units are registered and looked up.
     */
    public static final String JOB_NAME = "build.deploy";
    /**
     * Display label, localized once when the class is loaded.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.build.deploy");

    /**
     * Returns a new, unconfigured unit each time; its setters must be called before activation.
     */
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new DeployJobUnit(name, this);
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    public String getName() {
        return JOB_NAME;
    }

    /**
     * Builds a job name of the form "Deploy <artifact label> to <directory>".
     */
    static String createDeployJobName(IBuildArtifact artifact, File deploymentSpace) {
        StringBuffer buf = new StringBuffer();
        buf.append("Deploy ");
        buf.append(MasterBuildJobUnitFactory.createArtifactLabel(artifact));
        buf.append(" to ");
        buf.append(deploymentSpace);
        return buf.toString();
    }

}
