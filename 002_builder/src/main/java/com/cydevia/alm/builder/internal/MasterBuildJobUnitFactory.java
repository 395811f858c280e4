/*
 * Runs a build or calculation as a parent job that sets everything up and then starts a child job
 * that does the actual work. On activation, each parent job unit finds its build artifact, either
 * set directly or found from the job scope. It then allocates a build stamp, stores a Build record
 * in the data service, and spawns a child unit from the "build.build" factory, passing it
 * repositories, a deployment space and properties. A listener owned by the factory and attached to
 * each parent job keeps the stored record in step with the job state. When the job finishes or
 * aborts, the listener runs finalization: it dumps registered output files to the log, copies log
 * files to the build information repository, updates the record and, if configured, deploys
 * snapshots. Build extenders run at the created, started and finished points, and build stamps
 * come from static state shared by every instance.
 */
package com.cydevia.alm.builder.internal;

import static com.cydevia.platform.jobs.ILogEvent.LogEventSeverity.SEVERITY_ERROR;
import static com.cydevia.platform.jobs.ILogEvent.LogEventSeverity.SEVERITY_FATAL;

import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IMasterBuildJobUnit;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.internal.BuildJobUnitFactory.IBuildJobUnit;
import com.cydevia.alm.builder.internal.model.IInternalBuild;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.IBuildEvents;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.model.IBuildStatus.BuildStatusType;
import com.cydevia.alm.builder.spi.BuildArtifactJobParameter;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.builder.spi.IBuildExtenderRepository;
import com.cydevia.alm.builder.spi.IBuildExtenderRepository.Hook;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.UUID;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.PropertiesJobParameter;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * This is 'master' factory whose job units create the build record and
 * spawn the actual build or calculation job for the given artifact.
 */
public class MasterBuildJobUnitFactory implements IJobUnitFactory {
    
    /**
     * Snapshot mode read from the "snapshot" property during finalization. LIGHT only writes a
     * marker file next to the build location, while FULL also copies the build resources.
     */
    enum SnapshotType {
        NONE, LIGHT, FULL;
        
        /**
         * Both LIGHT and FULL count as enabled; only NONE turns snapshots off.
         */
        public boolean isEnabled() {
            return this != NONE;
        }
        
        /**
         * Matching ignores case, so "TRUE", "Full" and "full" all give FULL and "LIGHT" gives
         * LIGHT. Any other text, including null, gives NONE, because equalsIgnoreCase(null)
         * returns false rather than throwing.
         */
        public static SnapshotType parseType(String value) {
            if ("true".equalsIgnoreCase(value) || "full".equalsIgnoreCase(value)) {
                return FULL;
            } else if ("light".equalsIgnoreCase(value)) {
                return LIGHT;
            } else {
                return NONE;
            }
        }
    }
    
    /**
     * Resolved once when the class loads and used as the label of every descriptor this factory
     * returns.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.master.build");
    // Marks build stamps of calculations
    private static final String CALC_ID_SEPARATOR = "_calc_";
    /**
     * Name of the subdirectory of the job's work directory that serves as the deployment space in
     * standalone mode.
     */
    static final String SOURCES_DIRNAME = "sources";

    /**
     * All six parameters are optional. The artifact may be left out because activate can find it
     * from the job scope, and both descriptor names default to the "_default" constant that
     * createBuildJobName shows to users as "default".
     */
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        desc.addParameter(new BuildArtifactJobParameter(desc.getRootParameterGroup(),
                "buildArtifact", "Build artifact", getBuilderService(), jobUnit).setRequired(false));
        // One String type instance is shared by all the plain text parameters below.
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String of characters", String.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
                "buildDescriptorName", "Build descriptor name", stringType).setRequired(false).setDefaultValue("_default"));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
                "calculationDescriptorName", "Calculation descriptor name", stringType).setRequired(false).setDefaultValue("_default"));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
                "buildTag", "Build tag", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
                "localDeploymentSpaceName", "Local deployment space name", stringType).setRequired(false));
        desc.addParameter(new PropertiesJobParameter(desc.getRootParameterGroup(),
                "properties", "Additional build or calculation properties").setRequired(false));
        return desc;
    }

    /**
     * Injected dependency; each getter returns null until its setter has been called, and every
     * setter of this kind rejects null with IllegalArgumentException.
     */
    private IBuilderService builderService;

    protected IBuilderService getBuilderService() {
        return builderService;
    }

    public void setBuilderService(IBuilderService builderService) {
        if (builderService == null) {
            throw new IllegalArgumentException("builderService is null");
        }
        this.builderService = builderService;
    }

    private IDataService dataService;

    protected IDataService getDataService() {
        return dataService;
    }

    public void setDataService(IDataService dataService) {
        if (dataService == null) {
            throw new IllegalArgumentException("dataService is null");
        }
        this.dataService = dataService;
    }
    
    private ISecurityService securityService;
    
    protected ISecurityService getSecurityService() {
        return securityService;
    }

    public void setSecurityService(ISecurityService securityService) {
        if (securityService == null) {
            throw new IllegalArgumentException("securityService is null");
        }
        this.securityService = securityService;
    }
    
    private IProjectService projectService;
    
    protected IProjectService getProjectService() {
        return projectService;
    }

    public void setProjectService(IProjectService projectService) {
        if (projectService == null) {
            throw new IllegalArgumentException("projectService is null");
        }
        this.projectService = projectService;
    }
    
    private IJobService jobService;
    
    protected IJobService getJobService() {
        return jobService;
    }
    
    public void setJobService(IJobService jobService) {
        if (jobService == null) {
            throw new IllegalArgumentException("jobService is null");
        }
        this.jobService = jobService;
    }
    
    /**
     * Handed unchanged to each spawned build job in activate.
     */
    private IMavenRunner mavenRunner;
    
    protected IMavenRunner getMavenRunner() {
        return mavenRunner;
    }

    public void setMavenRunner(IMavenRunner mavenRunner) {
        if (mavenRunner == null) {
            throw new IllegalArgumentException("mavenRunner is null");
        }
        this.mavenRunner = mavenRunner;
    }
    
    /**
     * activate does not pass this instance to the child job; it passes whatever freeze() returns,
     * cast back to ISourceRepository.
     */
    private ISourceRepository sourceRepo;
    
    protected ISourceRepository getSourceRepository() {
        return sourceRepo;
    }
    
    public void setSourceRepository(ISourceRepository sourceRepo) {
        if (sourceRepo == null) {
            throw new IllegalArgumentException("sourceRepo is null");
        }
        this.sourceRepo = sourceRepo;
    }
    
    /**
     * Null selects standalone mode; activate only uses a shared space when both this root and a
     * deployment space name are present.
     */
    private File sharedLocalDeploymentSpaceRoot = null;

    /**
     * Returns null if no shared root is configured (set as null or blank
     * string); the build or calculation is then performed in standalone mode.
     */
    protected File getSharedLocalDeploymentSpaceRoot() {
        return sharedLocalDeploymentSpaceRoot;
    }
    
    /**
     * A whitespace-only string counts as blank, so "  " also selects standalone mode. The
     * directory is not checked for existence here.
     */
    public void setSharedLocalDeploymentSpaceRoot(String dir) {
        if (dir == null || dir.trim().length() == 0) {
            this.sharedLocalDeploymentSpaceRoot = null;
        } else {
            this.sharedLocalDeploymentSpaceRoot = new File(dir);
        }
    }

    // Build stamps management
    private static String lastBuildStampBase = null;
    /**
     * Holds, for the current minute only, the next suffix index per group entity URI. It is static
     * and shared by all factory instances, and it is only touched inside the static synchronized
     * allocateBuildStamp, which locks on the class.
     */
    private static Map buildStampIndex = new HashMap(); // SubterraURI -> Integer
    
    /**
     * The pattern has minute precision, so every stamp allocated within the same minute starts
     * with the same base text.
     */
    protected static final DateFormat stampDateFormat = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd-HHmm"));

    /**
     * Allocates new build stamp based on the current minute. Calculations get
     * a random suffix; builds of the same group entity within the same minute
     * get an increasing index suffix.
     */
    protected static synchronized String allocateBuildStamp(IBuildArtifact artifact, boolean calculation) {
        // Trace for builds of one entity A within one minute: the first call gets the bare base,
        // the second gets base + "_0" and the third gets base + "_1". A first build of another
        // entity B in that minute again gets the bare base, and its second build gets base + "_0".
        String buildStamp = stampDateFormat.format(new Date());
        // Calculations return here without reading or changing the shared minute state, so they
        // never reset the index map.
        if (calculation) {
            // for calculation use random value
            return buildStamp + CALC_ID_SEPARATOR + UUID.nextUUID();
        }
        // Builds require a non-null group entity, since its URI is the key of the per-minute
        // index.
        SubterraURI uri = artifact.getGroupEntity().getUri();
        // The first build stamp of a new minute clears all indexes and records 0 as the next
        // suffix for this entity.
        if (!buildStamp.equals(lastBuildStampBase)) {
            lastBuildStampBase = buildStamp;
            buildStampIndex.clear();
            buildStampIndex.put(uri, new Integer(0));
            return buildStamp;
        }
        // -1 means this entity has no build yet in the current minute, which leaves the stamp
        // without a suffix.
        int index = -1;
        if (buildStampIndex.containsKey(uri)) {
            index = ((Integer) buildStampIndex.get(uri)).intValue();
        }
        if (index > -1) {
            buildStamp = buildStamp + "_" + index;
        }
        // The stored value is always the suffix the next build of this entity in the same minute
        // will get.
        index++;
        buildStampIndex.put(uri, new Integer(index));
        return buildStamp;
    }
    
    // Other helper methods
    
    static String createArtifactLabel(IBuildArtifact artifact) {
        // Produces groupId:artifactId and adds :repositoryTag only when the tag is non-null, for
        // example "g:a:tag" or "g:a".
        StringBuffer buf = new StringBuffer();
        buf.append(artifact.getGroupId());
        buf.append(':');
        buf.append(artifact.getArtifactId());
        if (artifact.getRepositoryTag() != null) {
            buf.append(':');
            buf.append(artifact.getRepositoryTag());
        }
        return buf.toString();
    }
    
    /**
     * Create build or calculation description that is later used as name of
     * job that will perform the action.
     */
    static String createBuildJobName(IBuildArtifact artifact, String buildDescriptorName, String calculationDescriptorName) {
        // Example: a build descriptor of "_default", no calculation descriptor and artifact g:a
        // give "Default build of g:a". A build descriptor of "fast" plus a calculation descriptor
        // of "_default" give "Fast build and default calculation of g:a".
        StringBuffer buf = new StringBuffer();
        // Add build descriptor name. Replace "_default" constant with word
        // "default" for user.
        if (buildDescriptorName != null) {
            if (buildDescriptorName.equals("_default")) {
                buf.append("default");
            } else {
                buf.append(buildDescriptorName);
            }
            buf.append(" build");
        }
        // Add calculation descriptor name. Replace "_default" constant with word
        // "default" for user.
        if (calculationDescriptorName != null) {
            // The joining " and " appears only when a build part was written before it. If both
            // names are null, the text starts with " of ", and its first character is a space, so
            // the capitalisation step leaves it unchanged.
            if (buildDescriptorName != null) {
                buf.append(" and ");
            }
            if (calculationDescriptorName.equals("_default")) {
                buf.append("default");
            } else {
                buf.append(calculationDescriptorName);
            }
            buf.append(" calculation");
        }
        buf.append(" of ");
        buf.append(createArtifactLabel(artifact));
        return makeFirstCharUpperCase(buf.toString());
    }
    
    /**
     * An empty string is returned as it is; a null argument throws NullPointerException from
     * length().
     */
    static String makeFirstCharUpperCase(String str) {
        int len = str.length();
        if (len == 0) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }
    
    /**
     * Every character other than ASCII letters, digits and underscore becomes an underscore, so
     * "my-space.1" turns into "my_space_1". Path separators therefore cannot appear, and the
     * result stays one name under the shared root. Null passes through, which keeps standalone
     * mode.
     */
    static String secureDeploymentSpaceName(String name) {
        if (name == null) {
            return null;
        }
        // replace everything except letters, digits and underscore
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Optional directories; when non-blank, activate passes their absolute paths to the child job
     * as properties.
     */
    private String birDirectory;
    private String rrDirectory;
    
    protected String getBirDirectory() {
        return birDirectory;
    }
    
    public void setBirDirectory(String birDirectory) {
        this.birDirectory = birDirectory;
    }
    
    protected String getRrDirectory() {
        return rrDirectory;
    }
    
    public void setRrDirectory(String rrDirectory) {
        this.rrDirectory = rrDirectory;
    }
    
    /**
     * Property keys read through BuildPropertiesHelper during finalization to decide whether and
     * under which names snapshots are deployed.
     */
    static final String PROP_SNAPSHOT = "snapshot";
    static final String PROP_SNAPSHOT_ID = "snapshot.id";
    /**
     * Used when no "snapshot.id" property is set, giving a single snapshot named SNAPSHOT.
     */
    static final String DEF_SNAPSHOT_ID = "SNAPSHOT";
    
    /**
     * Global allowed-status key. A single snapshot id can override it with this key plus "." plus
     * the id, for example "snapshot.allowed.status.SNAPSHOT".
     */
    static final String PROP_SNAPSHOT_ALLOWED_STATUS = "snapshot.allowed.status";
    /**
     * Status type names separated by a space, because finalization splits the value on runs of
     * spaces before parsing each name.
     */
    static final String DEF_SNAPSHOT_ALLOWED_STATUS = BuildStatusType.STATUS_TYPE_OK + " " + BuildStatusType.STATUS_TYPE_OK_WITH_FAILURES;
    /**
     * When the allowed status text equals this value, the status check is skipped and the snapshot
     * is deployed whatever the result.
     */
    static final String ALLOWED_STATUS_ALL = "ALL";
    
    /**
     * Prefix of the light-snapshot marker file, which is written beside the build location and
     * named with this prefix plus the snapshot id.
     */
    static final String LIGHT_SNAPSHOT_FILE_PREFIX = ".snapshot_";

    /**
     * Per-job unit: its setters must be called before activate. activate does all setup and spawns
     * the child job, runInternal does almost nothing, and the rest of the lifecycle is driven by
     * the factory's state listener.
     */
    private final class MasterBuildJobUnit extends AbstractJobUnit implements IMasterBuildJobUnit {
        /**
         * Property keys written into the child job's properties by activate.
         */
        private static final String PROP_BIR_LOCATION = "cydevia.files.repository";
        private static final String PROP_RR_LOCATION = "cydevia.reports.repository";
        private static final String PROP_BUILD_ID = "cydevia.build.id";
        
        public MasterBuildJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }
        
        /**
         * The order matters here. The stamp must exist before createBuild, because the stored
         * record is later found by its stamp. The tag falls back to the stamp. The listener is
         * added only after the record exists, so its updateBuild calls can find the record. The
         * created hooks run last, once the child job has been spawned.
         */
        public void activate() throws GenericJobException {
            super.activate();
            // Without an explicit artifact, the artifact is found from the scope's context id:
            // first its group entity, then that entity's build artifact.
            if (buildArtifact == null) {
                // try to find suitable build artifact using scope.
                IContext scope = getScope();
                if (scope == null) {
                    throw new GenericJobException("setBuildArtifact() was not called and auto-discovery is not possible due to missing scope");
                }
                // Steps being performed below will fail if any of
                // getProjectService() or getGroupEntityForContextId()
                // or getBuildArtifactForGroupEntity() returns null.
                IGroupEntity groupEntity = getProjectService().getGroupEntityForContextId(scope.getId());
                buildArtifact = getBuilderService().getBuildArtifactForGroupEntity(groupEntity);
            }
            // here we have buildArtifact field set. Check rules for it.
            if (!isCalculation() && "_group_entity".equals(buildArtifact.getType())) {
                throw new GenericJobException("Building of artificial artifacts like projects and project groups is forbidden");
            }
            // Must run before createBuild, getBIRLocation and getBuild, since all of them depend
            // on the stamp.
            initBuildStamp();
            // Tag order: a value from setBuildTag wins, then the build descriptor's own tag
            // (builds only), then the build stamp.
            if (buildTag == null && isBuild()) {
                IBuildDescriptor desc = buildArtifact.getBuildDescriptor(buildDescriptorName);
                if (desc != null) {
                    buildTag = desc.getBuildTag();
                }
            }
            if (buildTag == null) {
                buildTag = buildStamp;
            }
            createBuild();
            // The same listener object from the factory is registered on every parent job it
            // creates.
            getJob().addJobStateListener(jobStateListener);
            // Null for calculations and for artifacts whose group entity is not a project; in
            // those cases no location is logged.
            ILocation birLoc = getBIRLocation();
            if (birLoc != null) {
                getLogger().info("BIR location is " + birLoc.serialize());
            }
            // at this point of time we are ready to setup children job.
            IBuilderService builder = getBuilderService();
            IJobManager mgr = getJob().getJobManager();
            IJobUnitRepository unitRepo = getJobService().getJobUnitRepository();
            // The child unit comes from the factory registered as "build.build" and is cast to
            // IBuildJobUnit. Its name gets an "(INTERNAL) " prefix in front of the readable build
            // or calculation name.
            IBuildJobUnit buildJob = (IBuildJobUnit) unitRepo.getJobUnitFactory(
                    "build.build").createJobUnit(
                            "(INTERNAL) " + createBuildJobName(getBuildArtifact(),
                                    buildDescriptorName, calculationDescriptorName));
            buildJob.setBuildArtifact(getBuildArtifact());
            buildJob.setBuildArtifactEngineerRepository(builder.getBuildArtifactEngineerRepository());
            buildJob.setBuildDescriptorName(buildDescriptorName);
            buildJob.setBuildInformationRepository(builder.getBuildInformationRepository());
            buildJob.setBuildStamp(buildStamp);
            buildJob.setBuildTag(buildTag);
            buildJob.setCalculationDescriptorName(calculationDescriptorName);
            // The same contextual repository is later given to extenders and disposed in
            // finalizeJob, so the child job and the extenders see one set of contextual artifacts.
            buildJob.setContextualBuildArtifactRepository(ctxRepo);
            // decide about deployment space - shared one if both its root and
            // name are given, otherwise the job's own work directory.
            File deplSpaceRoot = getSharedLocalDeploymentSpaceRoot();
            // A shared space needs both a sanitised name and a configured root; if either is
            // missing, the build runs standalone in its own work directory.
            if (localDeploymentSpaceName != null && deplSpaceRoot != null) {
                // integration build or calculation
                File deplSpace = new File(deplSpaceRoot, localDeploymentSpaceName);
                buildJob.setDeploymentSpace(deplSpace);
                if (getLogger().isInfoEnabled()) {
                    getLogger().info("Integration build or calculation " + localDeploymentSpaceName + " (located in " + deplSpace + ")");
                }
            } else {
                // standalone build
                buildJob.setDeploymentSpace(new File(getWorkDir(), SOURCES_DIRNAME));
                if (getLogger().isInfoEnabled()) {
                    getLogger().info("Standalone build or calculation");
                }
            }
            buildJob.setMavenRunner(getMavenRunner());
            buildJob.setReportsRepository(builder.getReportsRepository());
            buildJob.setScope(getScope());
            // The child job receives the result of freeze() rather than the factory's repository
            // object.
            buildJob.setSourceRepository((ISourceRepository) getSourceRepository().freeze());
            buildJob.setWorkDir(getWorkDir());
            // Additional properties are copied into a new Properties object first, so the core
            // keys set below override any entries with the same name.
            Properties props = new Properties();
            if (additionalProperties != null) {
                props.putAll(additionalProperties);
            }
            // set core properties at the level of additional properties
            props.setProperty(PROP_BUILD_ID, getBuildStamp());
            String birDir = getBirDirectory();
            if (birDir != null && birDir.trim().length() > 0) {
                props.setProperty(PROP_BIR_LOCATION, new File(birDir).getAbsolutePath());
            }
            String rrDir = getRrDirectory();
            if (rrDir != null && rrDir.trim().length() > 0) {
                props.setProperty(PROP_RR_LOCATION, new File(rrDir).getAbsolutePath());
            }
            buildJob.setProperties(props);
            // Spawned as a child of this parent job; the build or calculation work happens there,
            // not in runInternal.
            mgr.spawnJob(buildJob, getJob());
            // dump the artifact tree to the log
            dumpArtifact();
            // Runs after spawning, so created-hook extenders see a stored Build record through
            // getBuild.
            executeBuildExtensionHooks(IBuildExtenderRepository.Hook.HOOK_CREATED);
        }

        /**
         * One repository per unit. It is shared with the child job and the extender context and
         * released at the end of finalizeJob.
         */
        final IContextualBuildArtifactRepository ctxRepo = new ContextualBuildArtifactRepository();
        
        private IBuildArtifact buildArtifact;
        private String buildDescriptorName;
        private String calculationDescriptorName;
        private String localDeploymentSpaceName;
        private Properties additionalProperties;
        private String buildStamp;
        
        /**
         * Builds the tree text only when info logging is on, and uses a fresh visited set for each
         * dump.
         */
        private void dumpArtifact() {
            if (getLogger().isInfoEnabled()) {
                StringBuffer buf = new StringBuffer();
                Set dumpedArtifacts = new HashSet();
                dumpArtifact(getBuildArtifact(), "", buf, dumpedArtifacts);
                getLogger().info("Artifacts to be built:\n\n" + buf);
            }
        }
        
        /**
         * Example: if A contains B and C, and both contain D, then D is printed in full under B
         * and only as "D (already dumped)" under C. Its children and dependencies are not
         * repeated, and cycles end the same way. Each artifact's dependencies are listed after its
         * children, one indent level deeper.
         */
        private void dumpArtifact(IBuildArtifact artifact, String indent, StringBuffer out, Set dumpedArtifacts) {
            out.append(indent);
            out.append(artifact2String(artifact));
            if (dumpedArtifacts.contains(artifact)) {
                out.append(" (already dumped)\n");
                return; // it's dumped, stop
            }
            out.append("\n");
            dumpedArtifacts.add(artifact);
            // children of an already dumped artifact are not dumped again
            Iterator iter = artifact.getContainedArtifacts().iterator();
            while (iter.hasNext()) {
                IBuildArtifact containedArtifact = (IBuildArtifact) iter.next();
                dumpArtifact(containedArtifact, indent + "  ", out, dumpedArtifacts);
            }
            Iterator depIter = artifact.getBuildDependencies().iterator();
            while (depIter.hasNext()) {
                IBuildArtifactSelector depSel = (IBuildArtifactSelector) depIter.next();
                out.append(indent);
                out.append("  depends on ");
                out.append(selector2String(depSel));
                out.append("\n");
            }
        }
        
        /**
         * Unlike createArtifactLabel, a null repository tag is printed here as the text "null".
         */
        private String artifact2String(IBuildArtifact artifact) {
            return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getRepositoryTag();
        }
        
        private String selector2String(IBuildArtifactSelector artifact) {
            return artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getRepositoryTag();
        }
        
        public void setBuildArtifact(IBuildArtifact buildArtifact) {
            this.buildArtifact = buildArtifact;
        }
        
        /**
         * Filled either by setBuildArtifact or by discovery during activate.
         */
        @NotNull
        public IBuildArtifact getBuildArtifact() {
            return buildArtifact;
        }
        
        public void setBuildDescriptorName(String name) {
            buildDescriptorName = name;
        }
        
        /**
         * Null means the unit runs a calculation rather than a build (see isCalculation).
         */
        @Nullable
        public String getBuildDescriptorName() {
            return buildDescriptorName;
        }
        
        public void setCalculationDescriptorName(String name) {
            this.calculationDescriptorName = name;
        }
        
        @Nullable
        public String getCalculationDescriptorName() {
            return this.calculationDescriptorName;
        }
        
        public void setLocalDeploymentSpaceName(String localDeploymentSpaceName) {
            // The name is sanitised when it is stored, so activate and the stored record only ever
            // see the sanitised form.
            this.localDeploymentSpaceName = secureDeploymentSpaceName(localDeploymentSpaceName);
        }
        
        public void setProperties(Properties props) {
            // Stores the reference only; activate copies its entries into its own Properties
            // before adding the core keys.
            this.additionalProperties = props;
        }
        
        protected String getBuildStamp() {
            // Null until activate has allocated the stamp.
            return buildStamp;
        }

        private void initBuildStamp() {
            buildStamp = allocateBuildStamp(buildArtifact, isCalculation());
        }
        
        /**
         * Creates and stores new instance of build. Called from
         * {@link #activate()}.
         */
        protected void createBuild() {
            // The new record is filled and saved by modifyBuild; getBuild later finds it through a
            // local id made from the stamp.
            IInternalBuild build = (IInternalBuild) getDataService().createInstance("Build");
            modifyBuild(build);
        }
        
        /**
         * Updates the stored build from the current job state.
         */
        protected void updateBuild() {
            // Fetches the stored record again by stamp before rewriting it; throws
            // IllegalStateException if no stamp was allocated yet.
            IInternalBuild build = (IInternalBuild) getBuild();
            modifyBuild(build);
        }
        
        /**
         * Returns the given job time as date, or refTime if the job time is
         * before it.
         */
        private Date deriveBuildTimeFromJobTime(Date refTime, long time) {
            // Clamps job times to a lower bound: with a reference of 5000 ms, an input of 4000
            // gives 5000 and an input of 6000 gives 6000.
            Date date = new Date(time);
            if (date.before(refTime)) {
                // correct past dates
                return refTime;
            }
            return date;
        }
        
        /**
         * Rewrites every field from the current job state except the author, which is set only
         * once. Times follow the state: the start time exists only for running, finished or
         * aborted jobs, and the finish time only for finished or aborted ones, clamped so neither
         * is earlier than the time before it.
         */
        protected void modifyBuild(IInternalBuild build) {
            build.setBuildArtifact(buildArtifact);
            if (build.getAuthor() == null) {
                build.setAuthor(getProjectService().getUser(getSecurityService().getCurrentUser()));
            }
            build.setBuildStamp(buildStamp);
            build.setBuildStatus(getCurrentBuildStatus(getJob()));
            Date creationDate = new Date(getJob().getCreationTime());
            build.setCreationTime(creationDate);
            build.setBuildDescriptorName(buildDescriptorName);
            build.setCalculationDescriptorName(calculationDescriptorName);
            build.setLocalDeploymentSpaceName(localDeploymentSpaceName);
            JobState state = getJob().getState();
            Date startDate = (state == JobState.STATE_RUNNING || state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) ? deriveBuildTimeFromJobTime(creationDate, getJob().getStartTime()) : null;
            build.setStartTime(startDate);
            Date finishDate = (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) ? deriveBuildTimeFromJobTime(startDate != null ? startDate : creationDate, getJob().getFinishTime()) : null;
            build.setFinishTime(finishDate);
            build.setBuildTag(buildTag);
            // The log file list is cleared and rebuilt on every call. It holds one location per
            // current log file, using only the file name, so it mirrors where finalizeJob copies
            // those files under the build location.
            ILocation birLoc = getBIRLocation();
            if (birLoc != null) {
                build.setBIRLocation(birLoc);
                Collection logFiles = build.getLogFiles();
                logFiles.clear();
                Collection localLogFiles = getLogger().getLogFiles();
                Iterator iter = localLogFiles.iterator();
                while (iter.hasNext()) {
                    File logFile = (File) iter.next();
                    logFiles.add(Location.getLocation(logFile.getName()));
                }
            } else {
                build.setBIRLocation(null);
            }
            // And now do some counters 
            if (build.getValue("buildEvents") == null) {
                IBuildEvents buildEvents = (IBuildEvents) getDataService().createStructureForKey(build, "buildEvents", new HashMap());
                build.setBuildEvents(buildEvents);
                buildEvents.setWarnCount(0);
                buildEvents.setErrorCount(0);
                buildEvents.setFatalCount(0);
            }
            // Records the parent job's id before saving, so the job can be found from the stored
            // build.
            build.setValue("jobId", getJob().getId());
            build.save();
        }
        
        private String buildTag; 
        
        public void setBuildTag(String buildTag) {
            this.buildTag = buildTag;
        }
        
        public int getWorkLength() {
            // Reports no measurable work of its own, because the real work happens in the child
            // job.
            return 0;
        }

        protected IJobStatus runInternal(IProgressMonitor progress) {
            // Calculations clear the fact base cache of the shared initializer before the parent
            // job completes.
            if (isCalculation()) {
                FactBaseRepositoryInitializer.getInstance().clearCache();
            }
            // the build job itself was spawned in activate()
            return getStatusOK(null);
        }
        
        /**
         * The kind of run is decided only by whether a build descriptor name is set; a calculation
         * descriptor name alone makes a calculation.
         */
        private boolean isCalculation() {
            return buildDescriptorName == null;
        }
        
        private boolean isBuild() {
            return buildDescriptorName != null;
        }
        
        /**
         * Returns a location only for builds whose group entity is an IProject. Log deployment,
         * the log file list and snapshots all depend on a non-null result.
         */
        protected ILocation getBIRLocation() {
            if (isCalculation()) {
                return null;
            }
            IGroupEntity entity = getBuildArtifact().getGroupEntity();
            if (entity instanceof IProject) {
                return getBuilderService().getBuildInformationRepository().getProjectBuildLocation(
                        getBuildArtifact(), getBuildStamp());
            }
            return null;
        }
        
        public IBuild getBuild() {
            // Looks the record up again on each call, through the id derived from the artifact's
            // context and the stamp.
            return (IBuild) getDataService().getInstance(getBuildId());
        }
        
        private IObjectId getBuildId() {
            // The Build object id combines the artifact's context id with a local id of prototype
            // "Build" whose name is the stamp.
            if (getBuildStamp() == null) {
                throw new IllegalStateException("Build is not available");
            }
            IContextId contextId = buildArtifact.getContextId();
            ILocalId localId = LocalId.getLocalId("Build", getBuildStamp());
            return ObjectId.getCrossContextObjectId(contextId, localId);
        }
        
        /**
         * Called by the listener when the job finishes or aborts. Output files are written into
         * the log first so they end up in the log files copied to the build information
         * repository. The finished hooks run before that copy, updateBuild runs after it, and
         * snapshots follow. Forgetting the artifact and disposing the shared repository come last,
         * because the hooks and the property gathering still use them.
         */
        protected void finalizeJob() {
            ILogger log = getLogger();
            // Dump all additional output files that are registered with this job unit.
            int num = 0;
            Iterator outputFilesIter = outputFiles.iterator();
            while (outputFilesIter.hasNext()) {
                File outputFile = (File) outputFilesIter.next();
                num++;
                String fileStr = outputFile + " (number " + num + ")";
                if (outputFile.exists()) {
                    log.info("Contents of additional output file" + fileStr + ":");
                    try {
                        BufferedReader r = new BufferedReader(new FileReader(outputFile));
                        try {
                            String line;
                            while ((line = r.readLine()) != null) {
                                log.info(line);
                            }
                        } finally {
                            r.close();
                        }
                    } catch (IOException e) {
                        log.error("Error occurred while reading " + outputFile, e);
                    }
                    log.info("End of contents of additional output file" + fileStr + ":");
                } else {
                    log.info("Additional output file " + fileStr + " does not exist");
                }
            }
            // run finish hooks of build extenders
            executeBuildExtensionHooks(IBuildExtenderRepository.Hook.HOOK_FINISHED);
            // deploy existing log files to BIR
            IBuildInformationRepository bir = getBuilderService().getBuildInformationRepository();
            ILocation birLoc = getBIRLocation();
            if (birLoc != null) {
                Collection logFiles = log.getLogFiles();
                Iterator iter = logFiles.iterator();
                while (iter.hasNext()) {
                    File logFile = (File) iter.next();
                    // Log files that are not on disk are skipped without a message.
                    if (!logFile.exists()) {
                        continue;
                    }
                    ILocation destLoc = birLoc.append(logFile.getName());
                    try {
                        bir.copyFromLocalFile(logFile, destLoc);
                    } catch (IOException e) {
                        log.fatal("Error occurred while deploying " + logFile + " to BIR to " + destLoc, e);
                    }
                }
            }
            // Runs after the log copy, so the stored status and log file list reflect the state at
            // the end of finalization.
            updateBuild();
            // --- snapshot support ---
            if (birLoc != null) {
                IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(buildArtifact);
                // The snapshot settings come from the properties gathered from the contextual
                // artifact, the descriptor names and the job's additional properties.
                Properties buildProps = BuildPropertiesHelper.gatherProperties(
                        ctxArtifact, buildDescriptorName, calculationDescriptorName, additionalProperties);
                String snapshotTypeStr = BuildPropertiesHelper.getPropertyValue(buildProps, PROP_SNAPSHOT);
                SnapshotType snapshotType = SnapshotType.parseType(snapshotTypeStr);
                if (snapshotType.isEnabled()) {
                    // The current status is computed once and compared against the allowed list of
                    // every snapshot id.
                    BuildStatusType currentStatusType = getCurrentBuildStatus(getJob()).getType();
                    String allowedStatusStrGlobal = BuildPropertiesHelper.getPropertyValue(
                            buildProps, PROP_SNAPSHOT_ALLOWED_STATUS, DEF_SNAPSHOT_ALLOWED_STATUS);
                    // Ids are separated by one or more spaces, so "SNAPSHOT  nightly" deploys two
                    // snapshots, SNAPSHOT and nightly, each checked on its own.
                    String[] snapshotIds = BuildPropertiesHelper.getPropertyValue(buildProps, PROP_SNAPSHOT_ID, DEF_SNAPSHOT_ID).split(" +");
                    for (String snapshotId : snapshotIds) {
                        String allowedStatusStr = BuildPropertiesHelper.getPropertyValue(
                                buildProps, PROP_SNAPSHOT_ALLOWED_STATUS + "." + snapshotId);
                        // A per-id allowed-status value takes precedence; without one, the global
                        // value or its default applies.
                        if (allowedStatusStr == null) {
                            allowedStatusStr = allowedStatusStrGlobal;
                        }
                        boolean isAllowed = ALLOWED_STATUS_ALL.equals(allowedStatusStr);
                        if (!isAllowed) {
                            // Each allowed name is parsed with BuildStatusType.fromString. With
                            // the default list, for instance, a FAILED build deploys no snapshot.
                            String[] allowedStatuses = allowedStatusStr.split(" +");
                            for (String allowedStatus : allowedStatuses) {
                                BuildStatusType allowedStatusType = BuildStatusType.fromString(allowedStatus);
                                if (currentStatusType == allowedStatusType) {
                                    isAllowed = true;
                                    break;
                                }
                            }
                        }
                        if (isAllowed) {
                            deploySnapshot(snapshotId, snapshotType);
                        }
                    }
                }
            }
            // The artifact is told to forget and the shared repository is disposed only after
            // everything above that uses them has run.
            getBuildArtifact().forget();
            ctxRepo.dispose();
        }

        /** Registers the snapshot and, for full snapshots, copies the build resources to the snapshot location. */
        private void deploySnapshot(String snapshotId, SnapshotType snapshotType) {
            // The marker file is always attempted first, and its failure is only logged, so a FULL
            // copy still runs afterwards. Both the marker and the copy are placed in the parent of
            // the build location.
            ILogger log = getLogger();
            IBuildInformationRepository bir = getBuilderService().getBuildInformationRepository();
            ILocation sourceLoc = getBIRLocation();
            ILocation registerLoc = sourceLoc.getParentLocation().append(LIGHT_SNAPSHOT_FILE_PREFIX + snapshotId);
            log.info("Registering snapshot of " + sourceLoc + " as " + registerLoc);
            try {
                String sourceName = sourceLoc.getLastComponent();
                // The marker's content is the last name component of the build location, encoded
                // with the platform default charset.
                InputStream is = new ByteArrayInputStream(sourceName.getBytes());
                bir.writeFile(registerLoc, is);
                log.info("... snapshot registered");
            } catch (IOException e) {
                log.error("Failed to register snapshot", e);
            }
            if (snapshotType == SnapshotType.FULL) {
                ILocation targetLoc = sourceLoc.getParentLocation().append(snapshotId);
                log.info("Copying snapshot from " + sourceLoc + " to " + targetLoc);
                try {
                    // The old target is removed first so files from an earlier snapshot with the
                    // same id do not remain next to the new ones.
                    bir.removeLocation(targetLoc);
                    copySnapshotResources(bir, snapshotId, sourceLoc, targetLoc);
                    log.info("... snapshot copied");
                } catch (IOException e) {
                    log.error("Failed to create snapshot", e);
                }
            }
        }
        
        /**
         * Skips every entry named ".build.xml" at any depth and recurses into folders. A location
         * that is neither a folder nor a file is ignored.
         */
        private void copySnapshotResources(
                IBuildInformationRepository bir, String snapshotId, ILocation source, ILocation target) throws IOException {
            if (source.getLastComponent().equals(".build.xml")) {
                // the build descriptor is not copied
                return;
            }
            if (bir.isFolder(source)) {
                List sourceContent = bir.listFolder(source, false);
                Iterator iter = sourceContent.iterator();
                while (iter.hasNext()) {
                    ILocation sourceContentLoc = (ILocation) iter.next();
                    // Every literal occurrence of the build tag in a name is replaced by the
                    // snapshot id. \Q and \E quote the tag, so a tag such as "1.2" matches its dot
                    // literally, and "app-1.2.jar" with id SNAPSHOT becomes "app-SNAPSHOT.jar".
                    String name = sourceContentLoc.getLastComponent().replaceAll("\\Q" + buildTag + "\\E", snapshotId);
                    ILocation targetContentLoc = target.append(name);
                    copySnapshotResources(bir, snapshotId, sourceContentLoc, targetContentLoc);
                }
            } else if (bir.isFile(source)) {
                InputStream is = bir.readFile(source);
                try {
                    // The source stream is closed in the finally block even when the write fails.
                    bir.writeFile(target, is);
                } finally {
                    is.close();
                }
            }
        }
        
        /**
         * Depth-first walk that adds the root and all artifacts it contains at any depth. The
         * visited set stops repeats and cycles.
         */
        private void collectContainedBuildArtifacts(IBuildArtifact artifact, Set collected) {
            if (collected.contains(artifact)) {
                return;
            }
            collected.add(artifact);
            Iterator iter = artifact.getContainedArtifacts().iterator();
            while (iter.hasNext()) {
                IBuildArtifact contained = (IBuildArtifact) iter.next();
                collectContainedBuildArtifacts(contained, collected);
            }
        }
        
        /**
         * Files registered while the job runs, kept in registration order and dumped to the log in
         * finalizeJob.
         */
        private Collection outputFiles = new ArrayList();
        
        public void registerOutputFile(IBuildArtifact artifact, File file) {
            // The number is the file's 1-based position in the list, computed before adding it.
            // The artifact is used only in the message.
            int num = outputFiles.size() + 1;
            getLogger().info("Additional output file " + file + " (number " + num + ") for "
                    + artifact2String(artifact) + " - contents will be shown later");
            outputFiles.add(file);
        }
        
        /**
         * Example: with both descriptor names set and the started hook, the extenders for
         * {STARTED, BUILD} are collected, then those for {STARTED, CALCULATION}. The LinkedHashSet
         * keeps an extender found by both queries only once, in its first-seen position, and the
         * context reports all three hooks.
         */
        void executeBuildExtensionHooks(Hook timeHook) {
            Set allHooks = new HashSet();
            allHooks.add(timeHook);
            IBuildExtenderRepository hookRep = getBuilderService().getBuildExtenderRepository();
            // first we should accumulate proper hook set
            LinkedHashSet extenders = new LinkedHashSet(); // use LinkedHashSet to handle possible intersections
            if (buildDescriptorName != null) {
                Set hooks = new HashSet();
                hooks.add(timeHook);
                hooks.add(Hook.HOOK_BUILD);
                extenders.addAll(hookRep.getExtenders(hooks));
                allHooks.add(Hook.HOOK_BUILD);
            }
            if (calculationDescriptorName != null) {
                Set hooks = new HashSet();
                hooks.add(timeHook);
                hooks.add(Hook.HOOK_CALCULATION);
                extenders.addAll(hookRep.getExtenders(hooks));
                allHooks.add(Hook.HOOK_CALCULATION);
            }
            // With no matching extender, the method returns before fetching or saving the build
            // record.
            if (extenders.isEmpty()) {
                return;
            }
            // getBuild needs an allocated stamp, so hooks can run only after initBuildStamp, which
            // is why the created hook comes at the end of activate.
            final IBuild finalBuild = getBuild();
            final Set finalHooks = new HashSet(allHooks);
            Set buildArtifacts = new HashSet();
            collectContainedBuildArtifacts(getBuildArtifact(), buildArtifacts);
            // Extenders get a read-only view of the contained artifacts, collected once for this
            // hook run.
            final Collection finalBuildArtifacts = Collections.unmodifiableCollection(buildArtifacts);
            IBuildExtender.IExtenderContext context = new IBuildExtender.IExtenderContext() {
                
                public ILogger getLogger() {
                    return MasterBuildJobUnit.this.getLogger();
                }
                
                public Set getHooks() {
                    return finalHooks;
                }
                
                public IContextualBuildArtifactRepository getContextualBuildArtifactRepository() {
                    return ctxRepo;
                }
                
                public IMasterBuildJobUnit getBuildJob() {
                    return MasterBuildJobUnit.this;
                }
                
                public Collection getBuildArtifacts() {
                    return finalBuildArtifacts;
                }
                
                public IBuild getBuild() {
                    return finalBuild;
                }
            };
            // First phase: every extender executes. One that throws is logged as fatal and removed
            // from the set, so the second phase skips it.
            Iterator iter = extenders.iterator();
            while (iter.hasNext()) {
                IBuildExtender extender = (IBuildExtender) iter.next();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Executing build extender " + extender + " for hooks " + allHooks);
                }
                try {
                    extender.execute(context);
                } catch (Exception e) {
                    getLogger().fatal("Error occurred while execution of build extender " + extender + " for hooks " + allHooks + " - ignoring", e);
                    iter.remove(); // do not perform postExecute() for ill-working extender
                }
            }
            // Second phase: postExecute runs for the extenders that did not fail, and its failures
            // are logged but do not stop the others.
            iter = extenders.iterator();
            while (iter.hasNext()) {
                IBuildExtender extender = (IBuildExtender) iter.next();
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug("Post-executing build extender " + extender + " for hooks " + allHooks);
                }
                try {
                    extender.postExecute(context);
                } catch (Exception e) {
                    getLogger().fatal("Error occurred while post-executing build extender " + extender + " for hooks " + allHooks + " - ignoring", e);
                }
            }
            // save the build object, extenders may have changed it
            finalBuild.save();
        }
    }

    /**
     * Mapping: running gives RUNNING and aborted gives ABORTED. Finished maps the job status: OK
     * becomes OK, or OK_WITH_FAILURES if the log holds error or fatal events; CANCELLED and FAILED
     * map directly. Every other state gives WAITING. The message is null when the job has no
     * status, otherwise the status message or "", followed by a newline and the stack trace when
     * an error is attached.
     */
    protected static IBuildStatus getCurrentBuildStatus(IJob job) {
        // Define current status
        BuildStatusType buildStatusType = BuildStatusType.STATUS_TYPE_WAITING;
        String buildStatusMessage = null;
        JobState state = job.getState();
        if (state == JobState.STATE_RUNNING) {
            buildStatusType = BuildStatusType.STATUS_TYPE_RUNNING;
        } else if (state == JobState.STATE_ABORTED) {
            buildStatusType = BuildStatusType.STATUS_TYPE_ABORTED;
        } else if (state == JobState.STATE_FINISHED) {
            IJobStatus.JobStatusType status = job.getStatus().getType();
            if (status == IJobStatus.JobStatusType.STATUS_TYPE_OK) {
                buildStatusType = hasErrorsInLog(job) ? BuildStatusType.STATUS_TYPE_OK_WITH_FAILURES : BuildStatusType.STATUS_TYPE_OK;
            } else if (status == IJobStatus.JobStatusType.STATUS_TYPE_CANCELLED) {
                buildStatusType = BuildStatusType.STATUS_TYPE_CANCELLED;
            } else if (status == IJobStatus.JobStatusType.STATUS_TYPE_FAILED) {
                buildStatusType = BuildStatusType.STATUS_TYPE_FAILED;
            }
        }
        IJobStatus status = job.getStatus();
        if (status != null) {
            buildStatusMessage = "";
            String statusMsg = status.getMessage();
            if (statusMsg != null) {
                buildStatusMessage += statusMsg;
            }
            Throwable statusError = status.getError();
            if (statusError != null) {
                buildStatusMessage += "\n" + ExceptionUtils.getStackTrace(statusError);
            }
        }
        return new BuildStatus(buildStatusType, buildStatusMessage);
    }
    
    /**
     * Only error and fatal events count; warnings do not turn an OK result into OK with failures.
     */
    private static boolean hasErrorsInLog(IJob job) {
        ILogger log = job.getJobUnit().getLogger();
        Iterator iter = log.getLogEvents().iterator();
        while (iter.hasNext()) {
            ILogEvent evt = (ILogEvent) iter.next();
            if (evt.getSeverity() == SEVERITY_ERROR || evt.getSeverity() == SEVERITY_FATAL) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * One listener per factory, shared by all the units it creates; each unit registers it on its
     * own job during activate.
     */
    JobStateListener jobStateListener = new JobStateListener();
    
    private final class JobStateListener implements IJobStateListener {
        public JobStateListener() {
        }
        
        /**
         * Events for jobs whose unit is not a parent build unit are ignored. On RUNNING the record
         * is updated, the started hooks run, and the else branch below updates the record again.
         * Finished or aborted jobs go through finalizeJob, which does its own update, and every
         * other state just updates the record.
         */
        public void stateChanged(IJob job, JobState state) {
            if (!(job.getJobUnit() instanceof MasterBuildJobUnit)) {
                return;
            }
            MasterBuildJobUnit unit = (MasterBuildJobUnit) job.getJobUnit();
            if (state == JobState.STATE_RUNNING) {
                unit.updateBuild();
                unit.executeBuildExtensionHooks(IBuildExtenderRepository.Hook.HOOK_STARTED);
            }
            if (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) {
                unit.finalizeJob();
            } else {
                unit.updateBuild();
            }
        }
    }

    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // Returns an unconfigured unit; its setters must be called before the job framework
        // activates it.
        return new MasterBuildJobUnit(name, this);
    }

    public String getName() {
        return "master.build";
    }

    /**
     * @param objectId the object identifier of the build
     * @return true if the given object identifier is a calculation, otherwise
     * false.
     */
    public static boolean isCalculation(IObjectId objectId) {
        // Returns true only for objects of prototype "Build" whose object name contains the
        // separator that allocateBuildStamp puts into calculation stamps. A stamp such as base +
        // "_calc_" + a UUID gives true, while a build stamp such as base + "_0" gives false.
        ILocalId localId = objectId.getLocalId();
        String prototype = localId.getPrototypeName();

        String id = localId.getObjectName();
        if ("Build".equals(prototype) && id.contains(CALC_ID_SEPARATOR)) {

            return true;
        }
        return false;
    }

}
