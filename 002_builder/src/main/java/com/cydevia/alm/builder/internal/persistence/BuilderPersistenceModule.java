package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuildInformationRepository;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.IWatchableRepositoryListener;
import com.cydevia.alm.builder.internal.BuildStatus;
import com.cydevia.alm.builder.internal.BuildXMLStructuredDocument;
import com.cydevia.alm.builder.internal.IBuilderPersistenceModule;
import com.cydevia.alm.builder.internal.RecognizedBuildArtifact;
import com.cydevia.alm.builder.internal.config.ArtifactsDataHandler;
import com.cydevia.alm.builder.internal.config.BuildDefinition;
import com.cydevia.alm.builder.internal.config.BuildDescriptor;
import com.cydevia.alm.builder.internal.config.BuildDescriptorsConfig;
import com.cydevia.alm.builder.internal.config.CalculationDescriptorsConfig;
import com.cydevia.alm.builder.internal.config.DerivedBuildDeploymentDefinition;
import com.cydevia.alm.builder.model.IBuildDescriptor;
import com.cydevia.alm.builder.model.IBuildStatus;
import com.cydevia.alm.builder.model.ICalculationDescriptor;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizer;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizerRepository;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.alm.builder.util.BuildArtifactMatcher;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfigListener;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.startup.StartupMonitor;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.context.IContext;
import com.cydevia.subterra.persistence.context.IContextChangesListener;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuilderPersistenceModule implements IBuilderPersistenceModule {

	private static final Logger log = Logger.getLogger(BuilderPersistenceModule.class);

	/* package */static final String DOT_BUILD_XML = ".build.xml"; //$NON-NLS-1$

	private static final String XML_FORMAT_ID = "xml"; //$NON-NLS-1$

	private IPersistenceEngine engine;

	private ClusterService clusterService;

	private final ObjectRegistry objectRegistry = new ObjectRegistry(this);

	private ClusterBuildsHandler clusterBuildsHandler;

	private ReadWriteLock buildsLock;

	private final File revisionFile = new File(System.getProperty("BIRDir", "."), ".revision");

	/**
	 * Creation of data object is supported only for Build prototype. Objects of
	 * any other prototype are read-only. None of the objects may have an id.
	 */
	public Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException {
		Collection ret = new ArrayList(objs.size());
		Iterator iter = objs.iterator();
		while (iter.hasNext()) {
			IDataObject obj = (IDataObject)iter.next();
			// New objects get their id from the build artifact's context and the build stamp, so
			// an id passed in by the caller is rejected.
			if (obj.getId() != null) {
				throw new IllegalArgumentException("object with non-null id: " + obj); //$NON-NLS-1$
			}
			SubterraURI protoURI = obj.getPrototype();
			String protoName = engine.getObjectResolver().getDataPrototypeNameForSubterraURI(protoURI);
			if (!"Build".equals(protoName)) { //$NON-NLS-1$
				throw new IllegalArgumentException("read-only object " + obj); //$NON-NLS-1$
			}
			SubterraURI uri = createBuildDataObject(obj);
			ret.add(uri);
		}
		return ret;
	}

	private SubterraURI createBuildDataObject(IDataObject obj) throws PersistenceException {
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		// create build's id from build artifact id ...
		SubterraURI buildArtifactURI = (SubterraURI) obj.getValue("buildArtifact"); //$NON-NLS-1$
		IObjectId buildArtifactId = resolver.getObjectIdForSubterraURI(buildArtifactURI);
		IContextId contextId = buildArtifactId.getContextId();
		// ... and build stamp
		String buildStamp = (String) obj.getValue("buildStamp"); //$NON-NLS-1$
		ILocalId localId = LocalId.getLocalId("Build", buildStamp); //$NON-NLS-1$
		// has build location from BIR??
		ILocation birLoc = (ILocation) obj.getValue("birLocation"); //$NON-NLS-1$
		if (birLoc != null) {
			/* normally, serialize only real builds */
			// .build.xml will be created
			serializeBuild(obj);
		}
		// The build id joins the artifact's context with a local id of the form
		// Build:<buildStamp>, so two builds with the same stamp in one context map to the same
		// URI.
		IObjectId objId = ObjectId.getCrossContextObjectId(contextId, localId);
		SubterraURI uri = resolver.getSubterraURIForObjectId(objId);
		registerDataObject(uri, obj, null);
		return uri;
	}

	private void serializeBuild(IDataObject obj) throws PersistenceException {
		// The write lock keeps readers from seeing the .status file and .build.xml out of step
		// while both are being written.
		buildsLock.writeLock().lock();
		try {
			IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
			// create build's id from build artifact id ...
			SubterraURI buildArtifactURI = (SubterraURI) obj.getValue("buildArtifact"); //$NON-NLS-1$
			IObjectId buildArtifactId = resolver.getObjectIdForSubterraURI(buildArtifactURI);
			IContextId contextId = buildArtifactId.getContextId();
			// ... and build stamp
			String buildStamp = (String) obj.getValue("buildStamp"); //$NON-NLS-1$
			ILocalId localId = LocalId.getLocalId("Build", buildStamp); //$NON-NLS-1$
			// BIR location of build ...
			ILocation birLoc = (ILocation) obj.getValue("birLocation"); //$NON-NLS-1$
			ILocation dotStatusLoc = birLoc.append(".status"); //$NON-NLS-1$
			// ... build status
			IBuildStatus status = (IBuildStatus) obj.getValue("buildStatus"); //$NON-NLS-1$
			String statusStr = getStatusString(status);
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(statusStr.getBytes("UTF-8")); //$NON-NLS-1$
				// The stream was just created, so reset() only returns it to position 0 and has no
				// effect.
				is.reset();
				// .status is written before .build.xml; if the second write fails, the new status
				// stays on disk next to an old or missing .build.xml.
				getBIR().writeFile(dotStatusLoc, is);
			} catch (Exception e) {
				throw new PersistenceException("Error occurred while writing to BIR to " + dotStatusLoc, e); //$NON-NLS-1$
			}
			// Write build data as singleton document
			ILocation dotBuildXMLLoc = birLoc.append(DOT_BUILD_XML);
			IDocumentStorage fakeDocumentStorage = createFakeDocumentStorage(contextId);
			IStructuredDocument buildDoc = new BuildXMLStructuredDocument(fakeDocumentStorage, dotBuildXMLLoc, XML_FORMAT_ID, true, "Build"); //$NON-NLS-1$
			buildDoc.setContainedObject(localId, obj);
			// ... and store everything
			buildDoc.store(birFileStorage, dotBuildXMLLoc);
		} finally {
			buildsLock.writeLock().unlock();
		}
	}

	private IDataObject deserializeBuild(ILocation birLoc) throws PersistenceException {
		buildsLock.readLock().lock();
		try {
			IBuildInformationRepository bir = getBIR();
			ILocation dotBuildXMLLoc = birLoc.append(DOT_BUILD_XML);
			/* Derive contextId from build location. */
			IContextId contextId = deriveContextIdFromBIRLocation(birLoc);
			// A null context id means this BIR location's layout cannot be mapped to a context,
			// and that is treated as an error, not skipped.
			if(contextId == null) {
				throw new PersistenceException("Unsupported BIR layout found in " + birLoc); //$NON-NLS-1$
			}
			try {
				// getContext is called here only to check that the context exists; an unknown
				// context shows up as IllegalArgumentException, and the build is then skipped by
				// returning null.
				getPersistenceEngine().getContextManager().getContext(contextId);
			} catch (IllegalArgumentException e) {
				if (log.isDebugEnabled()) {
					log.debug("Unknown context " + contextId + " bound to " + birLoc, e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return null;
			}
			IDocumentStorage fakeDocumentStorage = createFakeDocumentStorage(contextId);
			BuildXMLStructuredDocument buildDoc = new BuildXMLStructuredDocument(fakeDocumentStorage, dotBuildXMLLoc, XML_FORMAT_ID, true, "Build"); //$NON-NLS-1$
			// initialize the build document
			try {
				// try to read .build.xml (there must be one!)
				InputStream buildXMLStream = bir.readFile(dotBuildXMLLoc);
				buildDoc.init(buildXMLStream, false);
			} catch (Exception e) {
				throw new PersistenceException("Error occurred while reading from BIR from " + dotBuildXMLLoc, e); //$NON-NLS-1$
			}
			// extract build data object
			if (buildDoc.isInvalid()) {
				throw new PersistenceException("Malformed build XML " + dotBuildXMLLoc); //$NON-NLS-1$
			}
			// Only the first contained object is used, since a .build.xml holds exactly one Build
			// object.
			ILocalId localId = (ILocalId) CollectionsUtil.getFirst(buildDoc.getContainedObjectIds(false));
			IDataObject obj = buildDoc.getContainedObject(localId, false);
			// now load current status from .status file and add it to the build object
			ILocation dotStatusLoc = birLoc.append(".status"); //$NON-NLS-1$
			try {
				// read .status file
				InputStream dotStatusStream = bir.readFile(dotStatusLoc);
				// The status text is read from the separate .status file so that the .build.xml
				// content can be read without it.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					FileHelper.copyStreams(dotStatusStream, os);
				} finally {
					dotStatusStream.close();
				}
				String statusStr = os.toString("UTF-8"); //$NON-NLS-1$
				IBuildStatus status = parseStatusString(statusStr);
				obj.setValue("buildStatus", status); //$NON-NLS-1$
			} catch (Exception e) {
				throw new PersistenceException("Error occurred while reading from BIR from " + dotStatusLoc, e); //$NON-NLS-1$
			}
			return obj;
		} finally {
			buildsLock.readLock().unlock();
		}
	}

	/**
	 * Derives context id of a build from its BIR location.
	 */
	private IContextId deriveContextIdFromBIRLocation(ILocation birLoc) {
		return getBIR().getContextIdForLocation(birLoc);
	}

	/**
	 * Loads one build from BIR location and registers it. Builds bound to an
	 * unknown context are skipped.
	 */
	/* package */void loadBuild(ILocation birLoc, String revision) throws PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("Loading build from " + birLoc); //$NON-NLS-1$
		}
		IDataObject obj = deserializeBuild(birLoc);
		if (obj != null) {
			registerDataObject(obj.getId(), obj, revision);
		}
	}

	private String getStatusString(IBuildStatus status) {
		// Type and message are split by the first newline; for example SUCCESS with the message
		// "ok" is stored as "SUCCESS\nok". parseStatusString reverses this, and a message that
		// ends up empty after trimming is read back as null.
		String statusStr = status.getType().toString();
		String statusMsg = status.getMessage();
		if (statusMsg != null) {
			statusStr = statusStr + '\n' + statusMsg;
		}
		return statusStr;
	}

	private IBuildStatus parseStatusString(String str) {
		String[] delimited = str.split("\n", 2); //$NON-NLS-1$
		// split never returns an empty array for this input, so this check cannot trigger; an
		// empty string produces one empty type token, which is passed to fromString.
		if (delimited.length == 0) {
			throw new IllegalArgumentException("Build status is malformed"); //$NON-NLS-1$
		}
		String type = delimited[0].trim();
		String msg = null;
		if (delimited.length > 1) {
			msg = delimited[1].trim();
			if (msg.length() == 0)
				msg = null;
		}
		return new BuildStatus(IBuildStatus.BuildStatusType.fromString(type), msg);
	}

	/**
	 * Updates a data object representing a build.
	 */
	private void updateBuildDataObject(IDataObject obj) throws PersistenceException {
		createBuildDataObject(obj); // difference only in semantics, code is same
	}

	private void registerDataObject(SubterraURI uri, IDataObject obj, String revision) throws PersistenceException {
		try {
			// The registry stores its own clone, so later changes the caller makes to obj do not
			// affect registered state.
			obj = DataObjectUtils.cloneDataObject(obj);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
		// The id is only set when the object has none, so an object that already carries an id is
		// registered under that id and not under uri.
		if (obj.getId() == null) {
			IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
			IDataPrototypeProvider provider = getPersistenceEngine().getDataPrototypeProvider();
			DataObjectUtils.setDataObjectId(obj, uri, resolver, provider);
		}
		objectRegistry.add(obj, revision);
	}

	/* package */protected IBuildInformationRepository getBIR() {
		IBuilderService builder = (IBuilderService)PlatformContext.getPlatform().lookupService(IBuilderService.class);
		return builder.getBuildInformationRepository();
	}

	private final IFileStorage birFileStorage = new AbstractFileStorage() {

		@Override
		public void setContent(ILocation loc, InputStream content) throws PersistenceException {
			setContent(loc, content, null);
		}

		@Override
		public void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException {
			try {
				getBIR().writeFile(loc, content);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}

	};

	/**
	 * Build XML documents need a persistence module to reach the engine; this one passes calls
	 * through to this module's engine and is not a real document store.
	 */
	final IDocumentPersistenceModule fakeDocumentPersistenceModule = new AbstractDocumentPersistenceModule() {
		@Override
		public IPersistenceEngine getPersistenceEngine() {
			return BuilderPersistenceModule.this.getPersistenceEngine();
		}
	};

	private static final String CALCULATION_DESCRIPTORS_CONFIG_ID = "builder:calculationDescriptors"; //$NON-NLS-1$
	private static final String CALCULATION_PROPERTIES_CONFIG_ID = "builder:calculationProperties"; //$NON-NLS-1$
	private static final String BUILD_DESCRIPTORS_CONFIG_ID = "builder:buildDescriptors"; //$NON-NLS-1$
	private static final String BUILD_PROPERTIES_CONFIG_ID = "builder:buildProperties"; //$NON-NLS-1$
	private static final String DEFAULT_ARTIFACT_ID = "_artificial"; //$NON-NLS-1$

	/**
	 * Returns fake document storage for sigleton typed documents being created.
	 * Single objects are not real documents and belong to no context,
	 * user, revision etc.
	 */
	private IDocumentStorage createFakeDocumentStorage(final IContextId contextId) {
		// This storage is only there to give BuildXMLStructuredDocument a context id and a module;
		// documents made with it are written to the BIR through birFileStorage.
		return new AbstractDocumentStorage() {

			@Override
			public IDocumentPersistenceModule getDocumentPersistenceModule() {
				return fakeDocumentPersistenceModule;
			}

			@Override
			public IContextId getContextId() {
				return contextId;
			}
		};
	}

	/**
	 * @throws UnknownObjectException
	 *             if there's no build artifact or build for
	 *             the URI
	 */
	public Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("getObjects: ids=" + ids); //$NON-NLS-1$
		}
		if (ids == null) {
			throw new IllegalArgumentException("ids is null"); //$NON-NLS-1$
		}

		Collection ret = new ArrayList(ids.size());
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			SubterraURI uri = (SubterraURI)iter.next();
			IObjectId id = engine.getObjectResolver().getObjectIdForSubterraURI(uri);

			// check whether a correct prototype is taken
			String protoName = id.getLocalId().getPrototypeName();
			if (!"BuildArtifact".equals(protoName) && !"Build".equals(protoName)) { //$NON-NLS-1$ //$NON-NLS-2$
				throw new UnknownObjectException(uri, "Unknown prototype: " + protoName); //$NON-NLS-1$
			}

			IDataObject obj = getDataObject(uri);
			ret.add(obj);
		}
		return Collections.unmodifiableCollection(ret);
	}

	/**
	 * @throws UnknownObjectException
	 *             if there's no build artifact or build for
	 *             the URI
	 */
	private IDataObject getDataObject(SubterraURI uri) throws UnknownObjectException, PersistenceException {
		IDataObject obj = objectRegistry.get(uri);
		if (obj == null) {
			throw new UnknownObjectException(uri);
		}
		try {
			return DataObjectUtils.cloneDataObject(obj);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Computes groupId for given context. See also
	 * {@link #escapeGroupIdComponent(String)} for further information.
	 * The root context is "_root" context, so we start groupId with it.
	 */
	private String computeGroupId(IContext ctx) {
		// For example, a context in repository "default" at location "Proj/A-B" gives
		// "_root.default.Proj.A_B".
		StringBuffer groupId = new StringBuffer();
		groupId.append("_root"); //$NON-NLS-1$
		ILocation loc = ctx.getLocation();
		if (loc != null) {
			String repoName = loc.getRepositoryName();
			if (repoName != null) {
				groupId.append('.');
				groupId.append(escapeGroupIdComponent(repoName));
			}
			for (int i = 0; i < loc.getComponentCount(); i++) {
				groupId.append('.');
				groupId.append(escapeGroupIdComponent(loc.getComponent(i)));
			}
		}
		return groupId.toString();
	}

	/**
	 * Escapes a single groupId component. Currently any invalid char is
	 * replaced by '_'.
	 * But how about multiple replacements which results in the same
	 * groupId?
	 */
	private String escapeGroupIdComponent(String comp) {
		// Any character that is not an ASCII letter, digit or underscore becomes "_", so "a-b" and
		// "a.b" both become "a_b" and share one groupId.
		return comp.replaceAll("[^A-Za-z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Computes local part of BuildArtifact id from groupId, artifactId and
	 * repository tag. Its prototype is build artifact and name is
	 * groupId:artifactId:repository_tag
	 */
	private ILocalId createBuildArtifactLocalId(TypedBuildArtifactObjectName name) {
		return LocalId.getLocalId("BuildArtifact", name.toObjectName()); //$NON-NLS-1$
	}

	/**
	 * Get uri of build artifact for given typed name relative to given context.
	 */
	/* package */SubterraURI createBuildArtifactURI(IContext context, TypedBuildArtifactObjectName name) {
		IObjectResolver objResolver = engine.getObjectResolver();
		return objResolver.getSubterraURIForObjectId(context.getId(), createBuildArtifactLocalId(name));
	}

	/* package */boolean isProjectGroup(IContext ctx) throws UnknownContextException {
		IContextManager ctxMgr = engine.getContextManager();
		Collection subCtxIds = ctxMgr.getSubContextIds(ctx.getId());
		return !subCtxIds.isEmpty();
	}

	protected SubterraURI getBuildArtifactURIForContext(IContext ctx) {
		TypedBuildArtifactObjectName name = new TypedBuildArtifactObjectName(computeGroupId(ctx), DEFAULT_ARTIFACT_ID, null);
		// context artifact is typed as Build Artifact even it's not artifact
		return createBuildArtifactURI(ctx, name);
	}

	public static List createDefaultBuildDeploymentDefinitions() {
		IBuildDescriptor.IBuildDeploymentDefinition buildDepl = new DerivedBuildDeploymentDefinition(
				"Default Maven 2 build results", Location.getLocation("results"), false, "default"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return Collections.singletonList(buildDepl);
	}

	private IBuildDescriptor createDefaultBuildDescriptor(Properties buildProps) {
		BuildDefinition buildDef = new BuildDefinition(buildProps, false, Collections.EMPTY_LIST);
		return new BuildDescriptor("_default", "Default build descriptor", null, buildDef, createDefaultBuildDeploymentDefinitions()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Used only for composing object name of context's default build artifact
	 * from groupId, artifactId and repository tag.
	 */
	/* package */static class TypedBuildArtifactObjectName {
		private final String name;

		public TypedBuildArtifactObjectName(String groupId, String artifactId, String repoTag) {
			if (groupId == null) {
				throw new IllegalArgumentException("groupId is null"); //$NON-NLS-1$
			}
			if (artifactId == null) {
				throw new IllegalArgumentException("artifactId is null"); //$NON-NLS-1$
			}
			// A null repoTag leaves an empty last part, for example "_root.P:_artificial:", and
			// the second colon is kept.
			name = groupId + ':' + artifactId + ':' + (repoTag != null ? repoTag : ""); //$NON-NLS-1$
		}

		public String toObjectName() {
			return name;
		}
	}

	/**
	 * Return list of applicable calculation descriptors
	 * @param context
	 * @param groupId
	 * @param artifactId
	 * @param repoTag
	 * @return list of applicable calculation descriptors
	 */
	/* package */List getCalculationDescriptors(IContext context, String groupId, String artifactId, String repoTag) {
		Map<String, ICalculationDescriptor> ret = new LinkedHashMap<String, ICalculationDescriptor>();

		// get calculation properties
		Properties calculationProps = (Properties)getConfiguration(CALCULATION_PROPERTIES_CONFIG_ID, context.getId());
		if (calculationProps == null) {
			calculationProps = new Properties();
		}

		// get configured descriptors
		CalculationDescriptorsConfig config = (CalculationDescriptorsConfig)getConfiguration(CALCULATION_DESCRIPTORS_CONFIG_ID, context.getId());
		if (config != null) {
			Iterator iter = config.getCalculationDescriptorConfigs().iterator();
			while (iter.hasNext()) {
				CalculationDescriptorsConfig.CalculationDescriptorConfig descConfig = (CalculationDescriptorsConfig.CalculationDescriptorConfig)iter.next();
				Set selectors = descConfig.getBuildArtifactSelectors();
				if (BuildArtifactMatcher.matches(selectors, groupId, artifactId, repoTag)) {
					ICalculationDescriptor desc = descConfig.getCalculationDescriptor(calculationProps);
					String descName = desc.getName();
					// An entry with no selectors never replaces an earlier entry of the same name,
					// but an entry with selectors replaces any earlier one, which makes explicit
					// matches win over implicit ones.
					if (ret.containsKey(descName) && selectors.isEmpty()) {
						// don't replace explict element with implicit
						continue;
					}
					ret.put(descName, desc);
				}
			}
		}

		// no descriptors implicitly supported

		return new ArrayList<ICalculationDescriptor>(ret.values());
	}

	/**
	 * Return list of applicable build descriptors
	 * @param context
	 * @param groupId
	 * @param artifactId
	 * @param repoTag
	 * @return list of applicable build descriptors
	 * @throws UnknownContextException
	 */
	/* package */List getBuildDescriptors(IContext context, String groupId, String artifactId, String repoTag) throws UnknownContextException {
		// project groups have no build descriptors
		if (isProjectGroup(context)) {
			// Contexts that have subcontexts get an empty list and not even the default
			// descriptor.
			return new ArrayList();
		}

		Map<String, IBuildDescriptor> ret = new LinkedHashMap<String, IBuildDescriptor>();

		// get build properties
		Properties buildProps = (Properties)getConfiguration(BUILD_PROPERTIES_CONFIG_ID, context.getId());
		if (buildProps == null) {
			buildProps = new Properties();
		}

		// get configured descriptors
		BuildDescriptorsConfig config = (BuildDescriptorsConfig)getConfiguration(BUILD_DESCRIPTORS_CONFIG_ID, context.getId());
		if (config != null) {
			Iterator iter = config.getBuildDescriptorConfigs().iterator();
			while (iter.hasNext()) {
				BuildDescriptorsConfig.BuildDescriptorConfig descConfig = (BuildDescriptorsConfig.BuildDescriptorConfig)iter.next();
				Set selectors = descConfig.getBuildArtifactSelectors();
				if (BuildArtifactMatcher.matches(selectors, groupId, artifactId, repoTag)) {
					IBuildDescriptor desc = descConfig.getBuildDescriptor(buildProps);
					String descName = desc.getName();
					if (ret.containsKey(descName) && selectors.isEmpty()) {
						// don't replace explict element with implicit
						continue;
					}
					ret.put(descName, desc);
				}
			}
		}

		// add default descriptor
		if (!ret.containsKey("_default")) { //$NON-NLS-1$
			ret.put("_default", createDefaultBuildDescriptor(buildProps)); //$NON-NLS-1$
		}

		// the final set of build descriptors
		return  new ArrayList<IBuildDescriptor>(ret.values());
	}

	private IBuildArtifactEngineer getBuildArtifactEngineer(String type) {
		IBuilderService builder = (IBuilderService)PlatformContext.getPlatform().lookupService(IBuilderService.class);
		return builder.getBuildArtifactEngineerRepository().getBuildArtifactEngineer(type);
	}

	private ISourceRepository createContextualSourceRepository() {
		return (ISourceRepository)PlatformContext.getPlatform().lookupService(ISourceRepository.class);
	}

	/**
	 * Creates ready data object for recognized and amended build artifact.
	 */
	private DataObjectBuildArtifactFacade createBuildArtifactFromRecognized(
			final IContext context, final IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized, final Collection containedArtifactURIs, String groupId, String artifactId) {
		String locPath = recognized.getBaseLocation() != null ? recognized.getBaseLocation().getLocationPath() : null;
		final DataObjectBuildArtifactFacade prepared =
				new DataObjectBuildArtifactFacade(this, context, recognized, containedArtifactURIs, groupId, artifactId);

		IBuildArtifactEngineer engineer = getBuildArtifactEngineer(recognized.getType());
		// An unknown artifact type is logged and null is returned; callers skip that artifact and
		// do not fail.
		if (engineer == null) {
			log.error("Unknown build artifact type " + recognized.getType() //$NON-NLS-1$
					+ " specified in context " + context.getId() + " for location " + locPath); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		final ISourceRepository sourceRepo = createContextualSourceRepository();

		IBuildArtifactEngineer.IEngineeringContext engineeringContext = new IBuildArtifactEngineer.IEngineeringContext() {

			public ISourceRepository getSourceRepository() {
				return sourceRepo;
			}
			public IPreparedBuildArtifact getPreparedBuildArtifact() {
				return prepared;
			}
			public IContextualBuildArtifact getContextualBuildArtifact() {
				return null;
			}
			public IContextualBuildArtifactRepository getContextualBuildArtifactRepository() {
				return null;
			}
			public void registerOutputFile(File file) {
				// The engineer is only allowed to amend the artifact here; registering output
				// files is not supported in this context.
				throw new IllegalStateException();
			}
		};
		try {
			engineer.amendBuildArtifact(engineeringContext);
			return prepared;
		} catch (GenericBuilderException e) {
			log.error("Error occurred while processing build artifact on location " + locPath //$NON-NLS-1$
					+ " from context " + context.getId() + ": " + e.getLocalizedMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * Creates a fake build artifact for given contex which contains all actually
	 * recognized build artifacts.
	 * @param contextId
	 * @return recognized build artifact of the context
	 * @throws PersistenceException
	 */
	/* package */IBuildArtifactRecognizer.IRecognizedBuildArtifact createRecognizedBuildArtifactForContext(IContextId contextId) throws PersistenceException {
		IContextManager ctxMgr = engine.getContextManager();
		IContext ctx = ctxMgr.getContext(contextId);
		return new RecognizedBuildArtifact("_group_entity", null, ctx.getLocation(), Collections.EMPTY_LIST, //$NON-NLS-1$
				Collections.EMPTY_LIST, null);
	}

	/**
	 * Registers recognized build artifact and adds it to the contained
	 * artifacts of given parent artifact, which must already be registered.
	 */
	/* package */SubterraURI registerRecognizedBuildArtifact(
			final IContext context, SubterraURI parentArtifactURI, final IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized, final Collection containedArtifactURIs, Set allContained)
			throws PersistenceException {

		String groupId = computeGroupId(context);
		String artifactId = DEFAULT_ARTIFACT_ID;

		DataObjectBuildArtifactFacade artifact = createBuildArtifactFromRecognized(
				context, recognized, containedArtifactURIs, groupId, artifactId);

		if (artifact == null) {
			return null;
		}

		IDataObject dataObj = artifact.getDataObject();

		// register artifact
		registerDataObject(dataObj.getId(), dataObj, null);
		if (log.isDebugEnabled()) {
			log.debug("Registered build artifact:\n" + dataObj); //$NON-NLS-1$
		}
		// parent maintenance
		if (parentArtifactURI != null) {
			IDataObject parentObj = objectRegistry.get(parentArtifactURI);
			if (log.isDebugEnabled()) {
				log.debug("... parent build artifact:\n" + parentObj); //$NON-NLS-1$
			}
			List contained = (List) parentObj.getValue("containedArtifacts"); //$NON-NLS-1$
			// The contained list belongs to the registry's object and is changed in place, so
			// makeDirty is needed for the change to be saved.
			if (!contained.contains(dataObj.getId())) {
				contained.add(dataObj.getId());
				objectRegistry.makeDirty();
			}
		}
		// aggregate artifacts contained by this artifacts
		if (allContained != null) {
			allContained.addAll((List)dataObj.getValue("containedArtifacts")); //$NON-NLS-1$
		}

		return dataObj.getId();
	}

	/**
	 * Recognizes all build artifacts in given folder using the registered
	 * recognizers. The default recognizer is skipped when others already
	 * recognized something.
	 * @param sourceRepo source repository
	 * @param folder location of root folder of whole source tree which is to be
	 *        scanned for build artifacts
	 * @return recognized build artifacts
	 */
	private Collection recognizeBuildArtifacts(ISourceRepository sourceRepo, ILocation folder) throws GenericBuilderException {
		if (log.isDebugEnabled()) {
			log.debug("recognizeBuildArtifacts: repo=" + sourceRepo + ", folder=" + folder); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Collection ret = new ArrayList();
		IBuilderService builder = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
		IBuildArtifactRecognizerRepository reconRepo = builder.getBuildArtifactRecognizerRepository();
		List recognizers = reconRepo.getRecognizers();
		if (log.isDebugEnabled()) {
			log.debug("recognizeBuildArtifacts: recognizers=" + recognizers); //$NON-NLS-1$
		}
		// recognize
		Iterator iter = recognizers.iterator();
		while (iter.hasNext()) {
			IBuildArtifactRecognizer recognizer = (IBuildArtifactRecognizer)iter.next();
			/** skip generic recognizer if any other has been found */
			if (recognizer.isDefaultRecognizer() && !ret.isEmpty()) {
				break;
			}
			ret.addAll(recognizer.recognizeBuildArtifacts(sourceRepo, folder, null));
		}

		return ret;
	}

	private IRepositoryConfigService getRepositoryConfigService() {
		return (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
	}

	/**
	 * Listener for configuration changes of artifacts.xml, build.properties,
	 * descriptors.xml and calculation.properties.
	 */
	private final IConfigListener configListener = new IConfigListener() {

		public void configurationChanged(String configId, String prefix, IContextId context) {
			try {
				processConfiguration(context, false);
			} catch (Exception e) {
				log.error("Error occured while notification about changed configuration of context " + context + " was processed", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
	};

	/**
	 * Called on context creation for the created context.
	 */
	/* package */void registerConfigurationListener(IContextId contextId) {
		IRepositoryConfigService rcs = getRepositoryConfigService();
		rcs.addConfigurationListener(ARTIFACTS_XML_CONFIG_ID, null, contextId, configListener);
		rcs.addConfigurationListener(BUILD_DESCRIPTORS_CONFIG_ID, null, contextId, configListener);
		rcs.addConfigurationListener(BUILD_PROPERTIES_CONFIG_ID, null, contextId, configListener);
		rcs.addConfigurationListener(CALCULATION_DESCRIPTORS_CONFIG_ID, null, contextId, configListener);
		rcs.addConfigurationListener(CALCULATION_PROPERTIES_CONFIG_ID, null, contextId, configListener);
	}

	/**
	 * Called when context is removed for the removed context.
	 */
	/* package */void unregisterConfigurationListener(IContextId contextId) {
		IRepositoryConfigService rcs = getRepositoryConfigService();
		rcs.removeConfigurationListener(ARTIFACTS_XML_CONFIG_ID, null, contextId, configListener);
		rcs.removeConfigurationListener(BUILD_DESCRIPTORS_CONFIG_ID, null, contextId, configListener);
		rcs.removeConfigurationListener(BUILD_PROPERTIES_CONFIG_ID, null, contextId, configListener);
		rcs.removeConfigurationListener(CALCULATION_DESCRIPTORS_CONFIG_ID, null, contextId, configListener);
		rcs.removeConfigurationListener(CALCULATION_PROPERTIES_CONFIG_ID, null, contextId, configListener);
	}

	private static final ILocation[] CONFIG_LOCATIONS = {
		Location.getLocation(".cydevia/builder/build.properties"), //$NON-NLS-1$
		Location.getLocation(".cydevia/builder/descriptors.xml"), //$NON-NLS-1$
		Location.getLocation(".cydevia/reports/calculation.properties"), //$NON-NLS-1$
		Location.getLocation(".cydevia/reports/descriptors.xml") //$NON-NLS-1$
	};

	private static final String ARTIFACTS_XML_CONFIG_ID = "builder:artifacts";
	private static final String PROP_STARTUP_DISABLE_ARTIFACTS_AUTO_RECOGNITION = "cydevia.startup.disable.artifacts.auto.recognition";
	private static final String PROP_STARTUP_DISABLE_ARTIFACTS_CHANGE_DETECTION = "cydevia.startup.disable.artifacts.change.detection";

	/**
	 * Returns revisions of configuration files of the context and all its
	 * parent locations. Looked-up revisions are kept in the given cache, also
	 * for missing files (as null). Resulting set contains only existing
	 * configuration files with their revisions.
	 */
	private Set getConfigRevisionsFromRepository(IContextId id, Map cachedConfigRevisions) throws PersistenceException {
		// A null cache is replaced with a fresh local map, so nothing gets cached across calls.
		if (cachedConfigRevisions == null) {
			cachedConfigRevisions = new HashMap();
		}
		Set ret = new HashSet();
		IContextManager ctxMgr = getPersistenceEngine().getContextManager();
		IContext ctx = ctxMgr.getContext(id);
		ILocation loc = ctx.getLocation();
		IFileStorage stor = getPersistenceEngine().getFileStorage();
		// ensure that we check all parents for configuration
		while (loc != null) {
			// check relative configuration locations
			for (ILocation relConfigLoc : CONFIG_LOCATIONS) {
				// get absolute configuration location w.r.t. context
				ILocation configLoc = relConfigLoc.getAbsoluteLocation(loc);
				// get revision of the configuration file
				String revision = null;
				// put into cache when missing
				if (!cachedConfigRevisions.containsKey(configLoc)) {
					if (stor.exists(configLoc)) {
						revision = stor.getCurrentRevision(configLoc);
					}
					// put even when there is no configuration file (as null)
					cachedConfigRevisions.put(configLoc, revision);
				} else {
					// we can use cache in another case
					revision = (String)cachedConfigRevisions.get(configLoc);
				}
				// add only existing file to result set with configuration file
				// revision
				if (revision != null) {
					// Each configuration file's revision goes into its location, so the set
					// changes whenever any file's revision changes.
					ret.add(configLoc.setRevision(revision));
				}
			}
			// step up to parent
			loc = loc.getParentLocation();
		}
		return ret;
	}

	/**
	 * Handles the tasks of few configurations.
	 * It processes artifacts.xml, build.properties, descriptors.xml,
	 * calculation.properties
	 */
	@Override
	public void processConfiguration(IContextId id, boolean forceRecognition) throws PersistenceException, GenericBuilderException {
		processConfiguration(id, forceRecognition, false, new HashMap());
	}

	/**
	 * Handles the tasks of few configurations. It processes artifacts.xml, build.properties,
	 * descriptors.xml, calculation.properties
	 * @param id context id
	 * @param forceRecognition
	 * @param disableAutoRecognition
	 * @param cachedConfigRevisions
	 * @throws PersistenceException
	 * @throws GenericBuilderException
	 */
	/* package */void processConfiguration(IContextId id, boolean forceRecognition, boolean disableAutoRecognition, Map cachedConfigRevisions)
			throws PersistenceException, GenericBuilderException {
		if (log.isInfoEnabled()) {
			log.info("Processing build artifacts configuration from context " + id //$NON-NLS-1$
					+ (forceRecognition ? " with forced auto-recognition" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		boolean recognitionNeeded = true; // unless the context is known with unchanged artifacts.xml
		boolean reconfigureNeeded = false;
		ArtifactsDataHandler.ArtifactsConfig artifactsConfig = getConfiguredRecognizedArtifacts(id);
		String currentArtifactsConfigRevision = artifactsConfig != null ? artifactsConfig.getConfigRevision() : null;
		Set currentConfigRevisions = getConfigRevisionsFromRepository(id, cachedConfigRevisions);

		// Recognition is skipped only for a known context whose artifacts.xml revision is
		// unchanged; a forced run or an unknown context always recognizes again.
		if (!forceRecognition && objectRegistry.isKnownContext(id)) {
			if (log.isDebugEnabled()) {
				log.debug("... known context " + id); //$NON-NLS-1$
			}
			String prevArtifactsConfigRevision = objectRegistry.getArtifactsConfigRevision(id);
			if (log.isDebugEnabled()) {
				log.debug("... artifacts.xml: " + prevArtifactsConfigRevision + " -> " + currentArtifactsConfigRevision); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// don't recognize artifacts if config revision is identical
			// ... but reconfigure
			if (ObjectUtils.equalsWithNull(currentArtifactsConfigRevision, prevArtifactsConfigRevision)) {
				recognitionNeeded = false;
				// process configuration
				Set prevConfigRevisions = objectRegistry.getConfigRevisions(id);
				if (!currentConfigRevisions.equals(prevConfigRevisions)) {
					reconfigureNeeded = true;
				}
			}
		}

		// SEQ: save current artifacts.xml revision
		objectRegistry.addArtifactsConfigRevision(id, currentArtifactsConfigRevision);
		// SEQ: save current revisions of configuration
		objectRegistry.addConfigRevisions(id, currentConfigRevisions);

		if (log.isDebugEnabled()) {
			log.debug("... recognitionNeeded=" + recognitionNeeded + ", reconfigureNeeded=" + reconfigureNeeded); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (recognitionNeeded) {
			processConfigurationWithRecognition(id, disableAutoRecognition);
		} else if (reconfigureNeeded) {
			processConfigurationWithReconfigure(id);
		}

		if (log.isInfoEnabled()) {
			log.info("Build artifacts configuration from context " + id + " has been successfully processed"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void processConfigurationWithReconfigure(IContextId id) throws PersistenceException {
		if (log.isInfoEnabled()) {
			log.info("Reconfiguring build artifacts from context " + id); //$NON-NLS-1$
		}
		// reconfigure means changed descriptors or build properties
		// obtain context and resolve all known artifacts for reassign descriptors
		IContextManager ctxMgr = engine.getContextManager();
		IContext context = ctxMgr.getContext(id);

		Collection artifactIds = objectRegistry.getBuildArtifactIds(id);
		Iterator iter = artifactIds.iterator();
		while (iter.hasNext()) {
			SubterraURI uri = (SubterraURI)iter.next();
			if (log.isDebugEnabled()) {
				log.debug("... reconfigure artifact: " + uri); //$NON-NLS-1$
			}
			IDataObject obj = objectRegistry.get(uri);
			if (obj != null) {
				String groupId = (String)obj.getValue("groupId"); //$NON-NLS-1$
				String artifactId = (String)obj.getValue("artifactId"); //$NON-NLS-1$
				String repoTag = (String)obj.getValue("repositoryTag"); //$NON-NLS-1$
				obj.setValue("calculationDescriptors", getCalculationDescriptors(context, groupId, artifactId, repoTag)); //$NON-NLS-1$
				obj.setValue("buildDescriptors", getBuildDescriptors(context, groupId, artifactId, repoTag)); //$NON-NLS-1$
				objectRegistry.makeDirty();
			}
		}

		// notify listeners about change because build descriptors links may change
		fireObjectModification(artifactIds, null);
	}

	/**
	 * Reprocess configuration with recognition of artifacts.
	 * @param id
	 *            context id
	 * @param disableAutoRecognition
	 * @throws PersistenceException
	 * @throws GenericBuilderException
	 */
	private void processConfigurationWithRecognition(IContextId id, boolean disableAutoRecognition) throws PersistenceException, GenericBuilderException {
		if (log.isInfoEnabled()) {
			log.info("Recognizing build artifacts from context " + id + " (may take long time)"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// SEQ: remove existing context data
		unregisterContextObjects(id, true);

		IContextManager ctxMgr = engine.getContextManager();
		IContext ctx = ctxMgr.getContext(id);
		Collection artifactURIs = null;
		if (!isProjectGroup(ctx)) {
			// SEQ: register from configuration or auto-detection if enabled
			artifactURIs = registerBuildArtifactsFromProject(ctx, disableAutoRecognition);
		}

		// SEQ: get build artifact from the context
		IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized = createRecognizedBuildArtifactForContext(id);
		// get parent artifact
		SubterraURI parentArtifactURI = null;
		IContextId parentCtxId = ctxMgr.getParentContextId(id);
		if (parentCtxId != null) {
			IContext parentCtx = ctxMgr.getContext(parentCtxId);
			parentArtifactURI = getBuildArtifactURIForContext(parentCtx);
		}
		SubterraURI contextArtifactURI = registerRecognizedBuildArtifact(ctx, parentArtifactURI, recognized, artifactURIs, null);

		if (parentArtifactURI != null) {
			fireObjectModification(Collections.singleton(parentArtifactURI), null);
		}
		if (log.isDebugEnabled()) {
			log.debug("contextArtifactURI=" + contextArtifactURI + "\nparentArtifactURI=" + parentArtifactURI + "\nartifactURIs=" + artifactURIs); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Retrieves given configuration's data from repository for project with given
	 * id.
	 * @param configId
	 *            configuration name identification
	 * @param contextId
	 *            project identification
	 * @return configuration data
	 */
	private Object getConfiguration(String configId, IContextId contextId) {
		IRepositoryConfigService rcs = getRepositoryConfigService();
		return rcs.getReadConfiguration(configId, contextId).getData();
	}

	/**
	 * Retrieves artifacts configuration from repository for project with given
	 * id.
	 * @param contextId
	 *            project identification
	 * @return configured aritfacts configuration
	 */
	private ArtifactsDataHandler.ArtifactsConfig getConfiguredRecognizedArtifacts(IContextId contextId) {
		return (ArtifactsDataHandler.ArtifactsConfig)getConfiguration(ARTIFACTS_XML_CONFIG_ID, contextId);
	}

	/**
	 * Recognizes all build artifacts from project context.
	 */
	/* package */Collection registerBuildArtifactsFromProject(IContext projectContext, boolean disableAutoRecognition) throws PersistenceException,
			GenericBuilderException {
		if (log.isDebugEnabled()) {
			log.debug("registerBuildArtifactsFromProject: projectContext=" + projectContext + ", disableAutoRecognition=" + disableAutoRecognition); //$NON-NLS-1$ //$NON-NLS-2$
		}
		List recognizedCol = new ArrayList();
		// get configured artifacts
		ArtifactsDataHandler.ArtifactsConfig config = getConfiguredRecognizedArtifacts(projectContext.getId());
		if (config != null) {
			if (log.isDebugEnabled()) {
				log.debug("registerBuildArtifactsFromProject: configured artifacts: " + config.getRecognizedArtifacts()); //$NON-NLS-1$
			}
			recognizedCol.addAll(config.getRecognizedArtifacts());
		}

		if (config == null || config.isAutoRecognition()) {
			if (disableAutoRecognition) {
				if (log.isInfoEnabled()) {
					log.info("... auto-recognition was disabled by configuration (only configured build artifacts will be recognized)"); //$NON-NLS-1$
				}
			} else {
				ISourceRepository sourceRepo = createContextualSourceRepository();
				// recognize from trunk folder when the project has one
				ILocation loc = projectContext.getLocation();
				// A "trunk" folder is preferred when one exists; otherwise the whole project
				// location is scanned.
				ILocation trunkLoc = loc.append("trunk"); //$NON-NLS-1$
				if (sourceRepo.exists(trunkLoc)) {
					loc = trunkLoc;
				}

				recognizedCol.addAll(recognizeBuildArtifacts(sourceRepo, loc));
			}
		}

		Set contained = new HashSet();
		Collection ret = new HashSet(recognizedCol.size());
		Iterator iter = recognizedCol.iterator();
		while (iter.hasNext()) {
			IBuildArtifactRecognizer.IRecognizedBuildArtifact recognized = (IBuildArtifactRecognizer.IRecognizedBuildArtifact)iter.next();
			SubterraURI uri = registerRecognizedBuildArtifact(projectContext, null, recognized, null, contained);
			if (uri != null) {
				ret.add(uri);
			}
		}
		// remove artifacts that are contained as children
		ret.removeAll(contained);
		return ret;
	}

	/**
	 * Removes objects of given context from the registry and its artifacts
	 * from the contained artifacts of the parent context's artifact.
	 */
	/* package */void unregisterContextObjects(IContextId id, boolean onlyBuildArtifacts) throws PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("unregisterContextObjects: id=" + id + ", onlyBuildArtifacts=" + onlyBuildArtifacts); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			IContextManager ctxMgr = engine.getContextManager();
			IContextId parentCtxId;
			// just delete 'id' context and remove from parent
			parentCtxId = ctxMgr.getParentContextId(id);
			if (parentCtxId != null) {
				IContext parentCtx = ctxMgr.getContext(parentCtxId);
				SubterraURI parentArtifactURI = getBuildArtifactURIForContext(parentCtx);
				removeContainedArtifactsFromRemovedContext(parentArtifactURI, id);
			}
		} catch (IllegalArgumentException e) {
			// unknown context -> remove its artifacts from all build artifacts
			Collection buildArtifactIds = objectRegistry.getBuildArtifactIds();
			Iterator iter = buildArtifactIds.iterator();
			while (iter.hasNext()) {
				SubterraURI buildArtifactId = (SubterraURI)iter.next();
				removeContainedArtifactsFromRemovedContext(buildArtifactId, id);
			}
		}
		objectRegistry.removeContext(id, onlyBuildArtifacts);
	}

	/**
	 * Removes children build artifacts of parent artifact.
	 * @param uri
	 *            uri of parent artifact
	 * @param removedContextId
	 *            id for context
	 */
	private void removeContainedArtifactsFromRemovedContext(SubterraURI uri, IContextId removedContextId) {
		if (log.isDebugEnabled()) {
			log.debug("removeContainedArtifactsFromRemovedContext: uri=" + uri + ", removedContextId=" + removedContextId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		IDataObject obj = objectRegistry.get(uri);
		// A null from the registry for this uri causes a NullPointerException here; callers pass
		// parent artifacts that are expected to be registered.
		List contained = (List)obj.getValue("containedArtifacts"); //$NON-NLS-1$
		if (removeContainedArtifactsFromRemovedContext(contained, removedContextId)) {
			objectRegistry.makeDirty();
			fireObjectModification(Collections.singleton(uri), null);
		}
	}

	private boolean removeContainedArtifactsFromRemovedContext(List contained, IContextId removedContextId) {
		if (log.isDebugEnabled()) {
			log.debug("removeContainedArtifactsFromRemovedContext: contained=" + contained + ", removedContextId=" + removedContextId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		boolean modified = false;
		IObjectResolver resolver = getPersistenceEngine().getObjectResolver();
		Iterator iter = contained.iterator();
		while (iter.hasNext()) {
			SubterraURI containedURI = (SubterraURI)iter.next();
			IObjectId containedId = resolver.getObjectIdForSubterraURI(containedURI);
			if (removedContextId.equals(containedId.getContextId())) {
				if (log.isDebugEnabled()) {
					log.debug("removeContainedArtifactsFromRemovedContext: remove contained " + containedURI); //$NON-NLS-1$
				}
				// The contained list is changed in place through its iterator, which keeps
				// iteration valid.
				iter.remove();
				modified = true;
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("removeContainedArtifactsFromRemovedContext: modified=" + modified); //$NON-NLS-1$
		}
		return modified;
	}

	public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException(String.valueOf(uri));
	}

	public boolean isManagingObject(SubterraURI uri) {
		if (uri == null) {
			throw new IllegalArgumentException("uri is null"); //$NON-NLS-1$
		}
		IObjectResolver objResolver = engine.getObjectResolver();
		IObjectId objId = objResolver.getObjectIdForSubterraURI(uri);
		return isManagingPrototype(objId.getLocalId().getPrototypeName());
	}

	public boolean isManagingObject(IDataObject obj) {
		if (obj == null) {
			throw new IllegalArgumentException("obj is null"); //$NON-NLS-1$
		}
		return isManagingPrototype(obj.getPrototype());
	}

	private boolean isManagingPrototype(SubterraURI protoId) {
		if (protoId == null) {
			throw new IllegalArgumentException("protoId is null"); //$NON-NLS-1$
		}
		IObjectResolver objResolver = engine.getObjectResolver();
		return isManagingPrototype(objResolver.getDataPrototypeNameForSubterraURI(protoId));
	}

	private boolean isManagingPrototype(String protoName) {
		if (protoName == null) {
			throw new IllegalArgumentException("protoName is null"); //$NON-NLS-1$
		}
		IObjectResolver objResolver = engine.getObjectResolver();
		IDataPrototypeProvider protoProvider = engine.getDataPrototypeProvider();
		IDataPrototype objProto = protoProvider.getDataPrototype(protoName);
		IDataPrototype buildArtifactProto = protoProvider.getDataPrototype("BuildArtifact"); //$NON-NLS-1$
		IDataPrototype buildProto = protoProvider.getDataPrototype("Build"); //$NON-NLS-1$
		// Subtypes of BuildArtifact or Build are also managed, and not only those two exact
		// prototypes.
		if (!DataObjectUtils.isSubtypeOf(objProto, buildArtifactProto, protoProvider, objResolver)
				&& !DataObjectUtils.isSubtypeOf(objProto, buildProto, protoProvider, objResolver)) {
			return false;
		}
		return true;
	}

	/**
	 * Removal of data object is supported only for Build prototype. Objects of
	 * any other prototype are read-only. BuildArtifact isn't allowed to remove.
	 * <p>
	 * This method deletes from BIR particular builds.
	 * @throws UnknownObjectException
	 *             if there's no build for the URI
	 */
	public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
		IObjectResolver objResolver = engine.getObjectResolver();
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			SubterraURI uri = (SubterraURI)iter.next();
			IObjectId objId = objResolver.getObjectIdForSubterraURI(uri);
			String protoName = objId.getLocalId().getPrototypeName();
			// Only Build objects can be removed; build artifacts are rebuilt from configuration
			// and are read-only here.
			if (!"Build".equals(protoName)) { //$NON-NLS-1$
				throw new IllegalArgumentException("read-only object " + uri); //$NON-NLS-1$
			}
			removeBuildDataObject(uri, null);
		}
	}

	/* package */void removeBuildDataObject(@NotNull SubterraURI uri, @Nullable String revision) throws UnknownObjectException, PersistenceException {
		removeBuildDataObject(uri, revision, true);
	}

	/**
	 * Removes build data object and optionally also the build location for given uri
	 * @param uri
	 *            build uri
	 * @param revision
	 *            removal revision
	 * @param deleteLocation
	 *            delete completely the location of build
	 * @throws UnknownObjectException
	 * @throws PersistenceException
	 */
	/* package */void removeBuildDataObject(@NotNull SubterraURI uri, @Nullable String revision, boolean deleteLocation) throws UnknownObjectException,
			PersistenceException {
		IDataObject obj = getDataObject(uri);
		ILocation birLoc = (ILocation)obj.getValue("birLocation"); //$NON-NLS-1$
		// The registry entry is removed before the BIR location is deleted, so a failed delete
		// leaves files on disk but no registered build.
		objectRegistry.remove(uri, revision);
		if (birLoc != null) {
			try {
				if (deleteLocation) {
					getBIR().removeLocation(birLoc);
				}
			} catch (IOException ex) {
				log.error("Unable to remove build on location: " + birLoc, ex); //$NON-NLS-1$
				throw new PersistenceException(ex);
			}
		}
	}

	/**
	 * Modification of data object is supported only for Build prototype.
	 * Objects of any other prototype are read-only.
	 */
	public void updateObjects(Collection objs) throws ObjectConflictException, UnknownObjectException, PersistenceException {
		Iterator iter = objs.iterator();
		while (iter.hasNext()) {
			IDataObject obj = (IDataObject)iter.next();
			SubterraURI protoURI = obj.getPrototype();
			String protoName = engine.getObjectResolver().getDataPrototypeNameForSubterraURI(protoURI);
			if (!"Build".equals(protoName)) { //$NON-NLS-1$
				throw new IllegalArgumentException("read-only object " + obj); //$NON-NLS-1$
			}
			updateBuildDataObject(obj);
		}
	}

	public IPersistenceEngine getPersistenceEngine() {
		return engine;
	}

	public boolean isManagingLocation(ILocation location) {
		return false;
	}

	public void setPersistenceEngine(IPersistenceEngine engine) {
		if (log.isDebugEnabled()) {
			log.debug("setPersistenceEngine: engine=" + engine); //$NON-NLS-1$
		}
		this.engine = engine;
	}

	private final class ContextChangesListener implements IContextChangesListener {
		public ContextChangesListener() {
		}

		public void contextRemoved(IContextId id) {
			if (log.isDebugEnabled()) {
				log.debug("contextRemoved: " + id); //$NON-NLS-1$
			}
			try {
				unregisterConfigurationListener(id);
				unregisterContextObjects(id, false);
			} catch (Exception e) {
				log.error("Error occured while notification about removed context " + id + " was processed", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}

		public void contextMoved(IContext oldContext, IContext newContext) {
		}

		public void contextCreated(IContextId id) {
			// updateBuildDataObject serializes the build again and registers it in place of the
			// old one.
			contextCreated(id, false, null);
		}

		/**
		 * Errors are logged and not rethrown, so the startup loop continues with the next context.
		 */
		public void contextCreated(IContextId id, boolean disableAutoRecognition, Map cachedConfigRevisions) {
			if (log.isDebugEnabled()) {
				log.debug("contextCreated: " + id); //$NON-NLS-1$
			}
			MeasureTime mt = new MeasureTime();
			if (log.isInfoEnabled()) {
				log.info("Processing build artifacts from context " + id); //$NON-NLS-1$
			}
			try {
				processConfiguration(id, false, disableAutoRecognition, cachedConfigRevisions);
				// The config listener is only registered after processing works; if processing
				// fails, later configuration changes for that context are not tracked.
				registerConfigurationListener(id);
			} catch (Exception e) {
				log.error("Error occured while notification about created context " + id + " was processed", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (log.isInfoEnabled()) {
				log.info("... processing build artifacts from context " + id + " finished" + mt); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private boolean isAutoRecognitionDisabledDuringStartup() {
		return Boolean.getBoolean(PROP_STARTUP_DISABLE_ARTIFACTS_AUTO_RECOGNITION);
	}

	private boolean isArtifactsChangeDetectionDisabledDuringStartup() {
		return Boolean.getBoolean(PROP_STARTUP_DISABLE_ARTIFACTS_CHANGE_DETECTION);
	}

	public void initModule(boolean cleanInit) {
		// SEQ: load persistence state at startup
		if (!cleanInit) {
			loadState();
		}

		clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
		// buildsLock is only set here, so serializing or deserializing a build before initModule
		// would fail with a NullPointerException.
		buildsLock = new BuildsLock(clusterService);
		clusterBuildsHandler = new ClusterBuildsHandler(this, clusterService);

		// SEQ: refresh build and context information, i.e. remove, reconfigure
		// or
		// recognize on startup, normally invoked by context creation event
		IContextManager ctxMgr = engine.getContextManager();
		ContextChangesListener l = new ContextChangesListener();

		boolean disabledChangeDetection = isArtifactsChangeDetectionDisabledDuringStartup();
		// A zero timestamp means no saved state was loaded, so skipping change detection would
		// leave every context unprocessed; detection is turned back on in that case.
		if (disabledChangeDetection && (objectRegistry.getLastLoadStateTimeStamp() == 0)) {
			if (log.isInfoEnabled()) {
				log.info("Build artifacts change detection was disabled, but there is no saved state"); //$NON-NLS-1$
			}
			disabledChangeDetection = false;
		}

		MeasureTime mt = new MeasureTime();
		StartupMonitor.logPhaseStart("Build artifacts recognition"); //$NON-NLS-1$
		if (log.isInfoEnabled()) {
			log.info("Inspecting repository for build artifacts-related changes" //$NON-NLS-1$
					+ (disabledChangeDetection ? " (only new or removed contexts)" : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// cache of configuration revisions
		Map cachedConfigRevisions = new HashMap();
		// context id keys as copy of known contexts from registry
		Set knownContexts = new HashSet(objectRegistry.getKnownContexts());
		// The listener is registered before the current context ids are read, so contexts created
		// during startup are also handled.
		ctxMgr.addContextChangesListener(l);
		Collection ctxIds = ctxMgr.getContextIds();
		int i = 0;
		Iterator iter = ctxIds.iterator();
		// check for all existing contexts
		while (iter.hasNext()) {
			IContextId ctxId = (IContextId)iter.next();
			i++;
			// With change detection disabled, only contexts missing from the saved state get
			// processed; otherwise every context is processed again.
			if (!disabledChangeDetection || !knownContexts.contains(ctxId)) {
				// process configuration and register context
				l.contextCreated(ctxId, isAutoRecognitionDisabledDuringStartup(), cachedConfigRevisions);
				final String contextName;
				if (ctxId.getContextName() != null) {
					contextName = "context: " + ctxId.getContextName(); //$NON-NLS-1$
				} else if (ctxId.getClusterName() != null) {
					contextName = "cluster: " + ctxId.getClusterName(); //$NON-NLS-1$
				} else {
					contextName = "context: [GLOBAL]"; //$NON-NLS-1$
				}
				StartupMonitor.logPhaseChild("Processing build artifacts from " + contextName //$NON-NLS-1$
						+ " (" + i + "/" + ctxIds.size() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			// Whatever is left in knownContexts after this loop was in the saved state but no
			// longer exists, and is handled as removed below.
			knownContexts.remove(ctxId);
		}

		// check for context removed from persistence but still known in state
		iter = knownContexts.iterator();
		// we have unknown context so process this removed context
		while (iter.hasNext()) {
			IContextId ctxId = (IContextId)iter.next();
			l.contextRemoved(ctxId);
		}

		if (log.isInfoEnabled()) {
			log.info("... repository inspection finished" + mt); //$NON-NLS-1$
		}
		StartupMonitor.logPhaseEnd("Build artifacts recognition"); //$NON-NLS-1$

		// SEQ: process BIR builds
		mt = new MeasureTime();
		StartupMonitor.logPhaseStart("BIR inspection"); //$NON-NLS-1$
		if (log.isInfoEnabled()) {
			log.info("Inspecting BIR for new or removed builds"); //$NON-NLS-1$
		}

		IBuildInformationRepository bir = getBIR();
		final Map foundBuilds = new HashMap();
		/* stuffed listener collecting .build.xml resources currently in BIR */
		IWatchableRepositoryListener stuffedBIRListener = new IWatchableRepositoryListener() {

			public void resourcesChanged(Collection resources) {
				// convert list for easier processing
				Iterator resourcesIterator = resources.iterator();
				while (resourcesIterator.hasNext()) {
					IWatchableRepositoryListener.IChangedResource res = (IWatchableRepositoryListener.IChangedResource)resourcesIterator.next();
					ILocation loc = res.getLocation();
					foundBuilds.put(loc, res);
				}
			}
		};
		/* get builds from BIR, register stuffed listener */
		bir.stuffProjectBuildsListener(stuffedBIRListener, Collections.singleton(Location.getLocation(DOT_BUILD_XML)), 0L);

		final Collection buildsToRemove = new HashSet();
		final Collection buildsToLoad = new HashSet();

		/* diff builds from registry */
		Collection knownBuilds = objectRegistry.getBuilds();
		long lastBuildTime = objectRegistry.getLastLoadStateTimeStamp();
		Iterator knownBuildsIter = knownBuilds.iterator();
		while (knownBuildsIter.hasNext()) {
			IDataObject knownBuild = (IDataObject)knownBuildsIter.next();
			// get build location
			ILocation refLoc = (ILocation)knownBuild.getValue("birLocation"); //$NON-NLS-1$
			if (refLoc != null) {
				refLoc = refLoc.append(DOT_BUILD_XML);
			}
			if (refLoc == null) {
				/* so called calculation, or broken build - remove from registry */
				/* calculations are implicitly removed from registry because we
				 * don't write them into BIR */
				if (log.isDebugEnabled()) {
					log.debug("... calculation or broken build: " + knownBuild.getId()); //$NON-NLS-1$
				}
				buildsToRemove.add(knownBuild.getId());
			} else if (!foundBuilds.containsKey(refLoc)) {
				/* removed from BIR, remove from registry */
				if (log.isDebugEnabled()) {
					log.debug("... removed build: " + knownBuild.getId()); //$NON-NLS-1$
				}
				buildsToRemove.add(knownBuild.getId());
			} else {
				/* build's .build.xml is in registry and BIR */
				IWatchableRepositoryListener.IChangedResource res = (IWatchableRepositoryListener.IChangedResource)foundBuilds.get(refLoc);
				// A build is reloaded only when its .build.xml changed after the saved state was
				// loaded; for example, a state time of 1000 and a file time of 1200 trigger a
				// reload.
				if (lastBuildTime < res.getLastModificationTime()) {
					/* modified build, reload just .build.xml build location */
					if (log.isDebugEnabled()) {
						log.debug("... modified build: " + refLoc.getParentLocation()); //$NON-NLS-1$
					}
					buildsToLoad.add(refLoc.getParentLocation());
				}
			}
			// Removing each known location leaves only new .build.xml files in foundBuilds; a null
			// key from a build without a location removes nothing.
			foundBuilds.remove(refLoc);
		}
		/* new .build.xml that wasn't exist in registry */
		Iterator foundBuildsIter = foundBuilds.values().iterator();
		while (foundBuildsIter.hasNext()) {
			IWatchableRepositoryListener.IChangedResource res = (IWatchableRepositoryListener.IChangedResource)foundBuildsIter.next();
			ILocation refLoc = res.getLocation();
			if (log.isDebugEnabled()) {
				log.debug("... new build: " + refLoc.getParentLocation()); //$NON-NLS-1$
			}
			buildsToLoad.add(refLoc.getParentLocation());
		}

		if (log.isInfoEnabled()) {
			log.info("... " + buildsToRemove.size() + " build(s) were removed (including calculations from previous run)"); //$NON-NLS-1$ //$NON-NLS-2$
			log.info("... " + buildsToLoad.size() + " build(s) were added or modified"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/* remove from registry */
		if (!buildsToRemove.isEmpty()) {
			Iterator buildsToRemoveIter = buildsToRemove.iterator();
			while (buildsToRemoveIter.hasNext()) {
				SubterraURI uri = (SubterraURI)buildsToRemoveIter.next();
				objectRegistry.remove(uri, null);
			}
		}

		/* load new or modified build */
		if (!buildsToLoad.isEmpty()) {
			Iterator buildsToLoadIter = buildsToLoad.iterator();
			while (buildsToLoadIter.hasNext()) {
				ILocation buildLoc = (ILocation)buildsToLoadIter.next();
				try {
					// Load failures are logged per build, so a single broken build does not stop
					// startup.
					loadBuild(buildLoc, null);
				} catch (Exception e) {
					log.error("Unable to load build from " + buildLoc, e); //$NON-NLS-1$
				}
			}
		}

		/* activate cluster builds handler */
		clusterBuildsHandler.activate();

		/* log duration */
		if (log.isInfoEnabled()) {
			log.info("... BIR inspection finished" + mt); //$NON-NLS-1$
		}
		StartupMonitor.logPhaseEnd("BIR inspection"); //$NON-NLS-1$
	}

	/**
	 * Object change listeners. k=IObjectPersistenceListener, v=Collection of
	 * SubterraURI
	 */
	private final Map objectListeners = new LinkedHashMap();

	private Iterator getObjectListenersIterator() {
		Iterator iterator;
		synchronized (objectListeners) {
			// iterate over a copy, so listeners are notified outside the lock
			Map listener = new LinkedHashMap(objectListeners);
			iterator = listener.entrySet().iterator();
		}
		return iterator;
	}

	/**
	 * Notifies object listeners and the cluster about newly created objects.
	 * A new revision is generated when none is given.
	 * @param uris
	 *            list of uris of new objects
	 * @param revisionEnd
	 *            end revision
	 */
	protected void fireObjectCreation(Collection uris, String revisionEnd) {
		if (log.isDebugEnabled()) {
			log.debug("fireObjectCreation: uris=" + uris); //$NON-NLS-1$
		}

		if (uris == null) {
			throw new IllegalArgumentException("uris is null"); //$NON-NLS-1$
		}

		if (revisionEnd == null) {
			revisionEnd = incrementAndGetRevision();
		}

		Iterator iter = getObjectListenersIterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceListener l = (IObjectPersistenceListener)entry.getKey();
			Collection listenURICol = (Collection)entry.getValue();
			Collection urisToFire;
			// An empty URI collection means the listener wants every URI, so registering with an
			// empty ids collection has the same effect as the one-argument add.
			if (listenURICol.isEmpty()) {
				// listening to all uris
				urisToFire = uris;
			} else {
				// listening to subset of uris
				urisToFire = new ArrayList(uris);
				// Working on a copy keeps the caller's collection unchanged when each listener's
				// filter is applied in turn.
				urisToFire.retainAll(listenURICol);
			}
			if (!urisToFire.isEmpty()) {
				// Listener callbacks must run without this module's, the listener map's or the
				// registry's monitor held, and assertLocks reports any breach of that rule.
				assertLocks();
				l.objectsCreated(Collections.unmodifiableCollection(urisToFire));
				l.revisionEnd(revisionEnd);
			}
		}
		// The cluster is told about the full set of URIs no matter which local listeners matched,
		// and also when no local listener exists.
		clusterBuildsHandler.publishObjectsCreated(uris, revisionEnd);
	}

	/**
	 * Notifies object listeners and the cluster about modified objects.
	 * A new revision is generated when none is given.
	 * @param uris
	 *            list of uris of modified objects
	 * @param revisionEnd
	 *            end revision
	 */
	protected void fireObjectModification(Collection uris, String revisionEnd) {
		if (log.isDebugEnabled()) {
			log.debug("fireObjectModification: uris=" + uris); //$NON-NLS-1$
		}

		if (uris == null) {
			throw new IllegalArgumentException("uris is null"); //$NON-NLS-1$
		}

		if (revisionEnd == null) {
			revisionEnd = incrementAndGetRevision();
		}

		Iterator iter = getObjectListenersIterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceListener l = (IObjectPersistenceListener)entry.getKey();
			Collection listenURICol = (Collection)entry.getValue();
			Collection urisToFire;
			if (listenURICol.isEmpty()) {
				// listening to all uris
				urisToFire = uris;
			} else {
				// listening to subset of uris
				urisToFire = new ArrayList(uris);
				urisToFire.retainAll(listenURICol);
			}
			if (!urisToFire.isEmpty()) {
				assertLocks();
				l.objectsModified(Collections.unmodifiableCollection(urisToFire));
				l.revisionEnd(revisionEnd);
			}
		}
		clusterBuildsHandler.publishObjectsModified(uris, revisionEnd);
	}

	/**
	 * Notifies object listeners and the cluster about removed objects.
	 * A new revision is generated when none is given.
	 * @param uris
	 *            list of uris of removed objects
	 * @param revisionEnd
	 *            end revision
	 */
	protected void fireObjectRemoval(Collection uris, String revisionEnd) {
		if (log.isDebugEnabled()) {
			log.debug("fireObjectRemoval: uris=" + uris); //$NON-NLS-1$
		}

		if (uris == null) {
			throw new IllegalArgumentException("uris is null"); //$NON-NLS-1$
		}

		if (revisionEnd == null) {
			revisionEnd = incrementAndGetRevision();
		}

		Iterator iter = getObjectListenersIterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			IObjectPersistenceListener l = (IObjectPersistenceListener)entry.getKey();
			Collection listenURICol = (Collection)entry.getValue();
			Collection urisToFire;
			if (listenURICol.isEmpty()) {
				// listening to all uris
				urisToFire = uris;
			} else {
				// listening to subset of uris
				urisToFire = new ArrayList(uris);
				urisToFire.retainAll(listenURICol);
			}
			if (!urisToFire.isEmpty()) {
				assertLocks();
				l.objectsRemoved(Collections.unmodifiableCollection(urisToFire));
				l.revisionEnd(revisionEnd);
			}
		}
		clusterBuildsHandler.publishObjectsRemoved(uris, revisionEnd);
	}

	/**
	 * Increments the revision stored in the revision file and returns it
	 * prefixed by "b-", or null when the file cannot be updated.
	 */
	private synchronized String incrementAndGetRevision() {
		try {
			final long[] newRevision = new long[1];
			FileHelper.updateWithLock(revisionFile, new FileHelper.IReader<String>() {
				public String read(InputStream in) throws IOException {
					return StringUtils.readToString(in, false);
				}
			}, new FileHelper.IWriter<String>() {
				public boolean write(OutputStream out, String readData) throws IOException {
					// An empty or missing revision file counts as revision 0, so the first call
					// returns "b-1"; content that is not a plain decimal number makes parseLong
					// throw NumberFormatException, which the IOException handler below does not
					// catch.
					long oldRevision = ObjectUtils.emptyString(readData) ? 0 : Long.parseLong(readData);
					newRevision[0] = oldRevision + 1;
					String newData = String.valueOf(newRevision[0]);
					out.write(newData.getBytes("UTF-8")); //$NON-NLS-1$
					return true;
				}
			});
			// The numeric revision is handed out with a "b-" prefix, so revisions 41 and 42 in the
			// file become "b-41" and "b-42" for listeners and the cluster.
			return "b-" + String.valueOf(newRevision[0]); //$NON-NLS-1$
		} catch (IOException e) {
			log.error("Failed to get BIR revision", e); //$NON-NLS-1$
			// Callers get null instead of an exception here, so the fire methods can pass a null
			// revisionEnd to listeners and to the cluster handler.
			return null;
		}
	}

	// Used for deadlock debugging
	private void assertLocks() {
		// Each lock held adds its own bit to the code: 4 for this module's monitor, 2 for
		// objectListeners and 1 for objectRegistry, so a logged status of 5 means the module and
		// the registry are both locked.
		int status = 0;
		if (Thread.holdsLock(BuilderPersistenceModule.this)) {
			status += 4;
		}
		if (Thread.holdsLock(objectListeners)) {
			status += 2;
		}
		if (Thread.holdsLock(objectRegistry)) {
			status += 1;
		}
		if (status > 0) {
			log.error("Disallowed locking status: " + status, ThrowableUtils.getTrace()); //$NON-NLS-1$
			// This only fails when Java assertions are enabled; otherwise the bad lock state is
			// just logged and the notification goes ahead.
			assert false;
		}
	}

	public void addObjectPersistenceListener(IObjectPersistenceListener l) {
		synchronized (objectListeners) {
			// Adding a listener with no ids replaces any earlier id filter with an empty list,
			// which turns it into a listen-to-all listener.
			objectListeners.put(l, new ArrayList());
		}
	}

	public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
		synchronized (objectListeners) {
			Collection objCol = (Collection)objectListeners.get(l);
			if (objCol == null) {
				objCol = new ArrayList();
				objectListeners.put(l, objCol);
			}
			// Ids add up across calls and are never removed, so a listener only ever widens its
			// filter; duplicate ids are kept but do no harm, because retainAll just tests
			// membership.
			objCol.addAll(ids);
		}
	}

	public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
		synchronized (objectListeners) {
			objectListeners.remove(l);
		}
	}

	public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
		throw new com.cydevia.subterra.persistence.UnsupportedOperationException("stuffObjectPersistenceListener"); //$NON-NLS-1$
	}

	public void dispose() {
	}

	private File stateFile = null;

	public void setStateFile(String file) {
		stateFile = new File(file);
	}

	/**
	 * Load internal persistence state from the state file.
	 */
	private void loadState() {
		if (log.isDebugEnabled()) {
			log.debug("loadState: stateFile=" + stateFile); //$NON-NLS-1$
		}

		if (stateFile != null) {
			objectRegistry.load(stateFile);
		}
	}

	public void saveState() throws PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("saveState: stateFile=" + stateFile); //$NON-NLS-1$
		}

		if (stateFile != null) {
			try {
				objectRegistry.save(stateFile);
			} catch (IOException e) {
				throw new PersistenceException("Unable to save state to " + stateFile, e); //$NON-NLS-1$
			}
		}
	}

	public boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps) {
		return true;
	}

}
